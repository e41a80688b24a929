/*
 * Provides the pager fragment for shared meeting pages. newInstance packs the position and, for
 * Page entities, a small parcelable with the page id and object id into the arguments. When the
 * base fragment asks for a page view, one type gets a new ScreenShareView linked to the current
 * session's screen share provider, and every other type comes from the shared PageViewFactory.
 * After the view is created, the share starts if the fragment is visible, and onDestroyView
 * releases the share view and drops the provider.
 */
package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.common.page.PageView;
import com.belrazo.binder.common.page.PageViewFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.screenshare.ScreenShareView;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.util.Log;

public class ScreenShareFragment extends PageFragment {
    private static final String TAG = ScreenShareFragment.class.getSimpleName();
    private LayoutManager shareProvider;
    private ScreenShareView shareView;

    public static ScreenShareFragment newInstance(EntityBase page, int position) {
        ScreenShareFragment fragment = new ScreenShareFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // Other entity types get no entity argument, so the fragment then carries only its
        // position.
        if(page instanceof Page) {
            CorePageVO vo = new CorePageVO();
            vo.setId(page.getId());
            vo.setName(page.getObjectId());
            args.putParcelable("entity", vo);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected PageView createPageView(int type) {
        // page type 80 is backed by the screen share view
        if (type == 80) {
            // Each call makes a new ScreenShareView and replaces any one held in shareView.
            shareView = new ScreenShareView(getContext());
            // With no current session or no provider, the view is still returned, just not
            // attached to a provider.
            if (MeetSessionFactory.getInstance().getCurrentSession() != null) {
                shareProvider = MeetSessionFactory.getInstance().getCurrentSession().getScreenShareProvider();
                if (shareProvider != null) {
                    shareProvider.setShareView(shareView);
                }
            }
            return shareView;
        } else {
            return PageViewFactory.getInstance().createPageView(getContext(), type);
        }
    }

    @Override
    public void enablePositionComment(boolean show) {
        PageView view = pageView;
        if (view != null) {
            view.setPositionCommentEnable(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the screen share page type sets shareView, so other types skip the start.
        startShareIfVisible();
        enablePositionComment(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView mScreenShareProvider=" + shareProvider);
        if (shareProvider != null) {
            shareProvider = null;
        }

        if (shareView != null) {
            // The share view is released and its field cleared, so a later start check finds null
            // instead of a released view.
            shareView.release();
            shareView = null;
        }
    }

    private void startShareIfVisible() {
        // The pager sets this visibility hint for the page it shows, so only that page starts
        // sharing.
        if (getUserVisibleHint()) {
            if (shareView != null) {
                shareView.startShare();
            }
        }
    }
}
