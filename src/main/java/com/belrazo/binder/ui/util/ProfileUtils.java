package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

/**
 * Texts of a to-do's activity list.
 */
public class ProfileUtils {

    /**
     * What a to-do activity did, without its actor ("Completed this to do"); activities other
     * than create, delete, complete and reopen read as an update.
     */
    public static String getFeedSummary(Feed feed) {
        switch (feed.getType()) {
            case 600:
                return BinderAppManager.getString(R.string.created_this_to_do);
            case 603:
                return BinderAppManager.getString(R.string.deleted_this_to_do);
            case 608:
                return BinderAppManager.getString(R.string.completed_this_to_do);
            case 609:
                return BinderAppManager.getString(R.string.reopened_this_to_do);
            default:
                return BinderAppManager.getString(R.string.updated_this_to_do);
        }
    }
}
