package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/**
 * Opens the web clip screen (WebClipActivity): the user enters a web address.
 */
public final class WebClipLauncher {
    private WebClipLauncher() {
    }

    /**
     * The address becomes a web link file in the binder (in the folder, or its top level when
     * null); nothing comes back to the caller.
     */
    public static void launch(UserBinder binder, BinderFolder folder) {
        Context context = BinderAppManager.getCurrentActivity();
        if (context == null) {
            context = BinderAppManager.getAppContext();
        }
        Intent intent = new Intent(context, WebClipActivity.class);
        intent.putExtra(WebClipActivity.EXTRA_BINDER, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra(WebClipActivity.EXTRA_FOLDER, Parcels.wrap(folderVO));
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The address comes back to the fragment's onActivityResult(requestCode): RESULT_OK with the
     * extra "web_url", the result intent carrying the given action.
     */
    public static void launch(Fragment fragment, int requestCode, String action) {
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        Intent intent = new Intent(fragment.getContext(), WebClipActivity.class);
        intent.putExtra(WebClipActivity.EXTRA_ACTION, action);
        fragment.startActivityForResult(intent, requestCode);
    }
}
