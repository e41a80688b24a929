package com.belrazo.binder.common.tracker;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.flow.FileSharePresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

/**
 * Shares a file or page of a binder to another app: a screen resets it, sets where the item's
 * page elements are listed, the activity and the item, then launches the share with the item's
 * public link (start: the meet's link). One share at a time.
 */
public class TrackerManager {
    private static final String TAG = "TrackerManager";
    private static final TrackerManager INSTANCE = new TrackerManager();

    private Activity activity;
    private EntityBase entity;
    private FileListSource source;

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the previous share.
     */
    public void reset() {
        activity = null;
        entity = null;
        source = null;
    }

    /**
     * The flow screen's presenter, which lists the elements of the item's pages.
     */
    public void setPresenter(FileSharePresenter presenter) {
        this.source = presenter;
    }

    /**
     * Where the elements of the item's pages are listed (the meet's view).
     */
    public void setSource(FileListSource source) {
        this.source = source;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEntity(EntityBase entity) {
        this.entity = entity;
    }

    /**
     * Opens the system share sheet with the link, the item's name as subject. Nothing is shared
     * when sharing is not allowed, without an activity or without a link.
     */
    public void launch(boolean allowed, boolean annotated, String link, int kind) {
        Log.d(TAG, "launch: kind={}, annotated={}, link={}", kind, annotated, link);
        if (!allowed || activity == null || TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        String name = entity instanceof BinderFile ? ((BinderFile) entity).getName()
                : entity instanceof Page ? ((Page) entity).getName() : null;
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Shares the item of a running meet with the meet's link; it counts as annotated when the
     * source lists elements on the page.
     */
    public void start() {
        boolean annotated = entity instanceof Page && source != null && source.getElements((Page) entity) != null
                && !source.getElements((Page) entity).isEmpty();
        launch(true, annotated, LiveMeetManager.getInstance().getMeetUrl(), 0);
    }
}
