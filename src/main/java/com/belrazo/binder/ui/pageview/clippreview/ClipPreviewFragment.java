/*
 * Concrete clip preview that adds sharing: the share button asks the presenter to upload the clip
 * into the given folder, with a spinner shown meanwhile. Other clicks fall through to the base
 * handling.
 */
package com.belrazo.binder.ui.pageview.clippreview;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.common.framework.R;

public class ClipPreviewFragment extends BaseClipPreviewFragment {

    /**
     * Does nothing when no chat was supplied, since the presenter is then null; folder may be
     * null.
     */
    private void shareClip() {
        if (presenter != null) {
            presenter.createClipFile(clip, folder);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.ui.pageview.clippreview.BaseClipPreviewFragment#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.clip_share_button) {
            shareClip();
        } else {
            super.onClick(view);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.ui.pageview.clippreview.BaseClipPreviewFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any spinner left by showProgress if the screen is destroyed during an upload.
        ProgressHud.dismissFor(getActivity());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.ui.pageview.clippreview.BaseClipPreviewFragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void showProgress() {
        ProgressHud.showSpinner(this.getActivity(), false);
    }

}
