/*
 * Shows per-member read receipts for one feed in a RecyclerView. onViewCreated builds the
 * presenter and adapter and unwraps the BinderFeedVO argument. If that yields a feed, it
 * initializes the presenter with feed.getViewer(), attaches itself and fetches the receipts. The
 * presenter answers through setReceipts for the whole list and through onMemberChanged for single
 * members. onDestroyView releases the presenter's interactor.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.List;

public class ReadReceiptsFragment extends BaseFragment implements ActionBarProvider,
        ReadReceiptsView, View.OnClickListener {

    /**
     * Created in onViewCreated, so each new view gets a fresh presenter.
     */
    private ReadReceiptsPresenter presenter;
    private RecyclerView recyclerView;
    private ReadReceiptsAdapter adapter;
    private Feed feed;

    @Override
    public ActionBarConfig getActionBarConfig(boolean inSelectMode) {
        return new ActionBarConfig() {
            @Override
            public void apply(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Info);
                actionBarView.setLeftButtonImage(R.drawable.ic_chevron_left);
            }

            public void configure(ActionBarView actionBarView) {
                apply(actionBarView);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back image finishes the hosting activity rather than popping only this fragment.
        if (id == R.id.btn_left_image) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_read_receipts_detail, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter = new ReadReceiptsPresenterImpl();
        recyclerView = (RecyclerView) mRootView.findViewById(R.id.read_receipts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ReadReceiptsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Arguments must be set: the BinderFeedVO key is read without a null check.
        BinderFeedVO binderFeedVO = Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (null != binderFeedVO) {
            feed = binderFeedVO.toBinderFeed();
            if (feed != null) {
                // Order matters. initialize stores the board that attachView uses to build the
                // interactor, and fetchReceipts makes no request until attachView has created it.
                presenter.initialize(feed.getViewer());
                presenter.attachView(this);
                presenter.fetchReceipts(feed);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {
        if (null != adapter) {
            adapter.updateReceipt(memberEntry);
        }
    }

    @Override
    public void setReceipts(List<BoardInteractor3.MemberEntry> items) {
        if (null != adapter) {
            adapter.setReceipts(items);
            adapter.refresh();
        }
    }
}
