/*
 * Shows the org's live chat channels in a list backed by an ACDChannelRepo owned by this fragment.
 * Every repo change (created, deleted or updated) and the initial view setup call showChannels,
 * which reloads the whole list from the repo and toggles an empty-state view. The repo is cleaned
 * up in onDestroy; a tap opens the channel's live chat.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.repo.ACDChannelRepo;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * All live chat (ACD) channels of the org (the dashboard shows three); a tap starts or opens the
 * live chat.
 */
public class AcdListFragment extends BaseFragment implements AcdAdapter.AcdItemListener {
    public static final String ARG_OPTIONS = "AcdListFragment";

    /**
     * One repo per fragment instance; released in onDestroy.
     */
    private final ACDChannelRepo repo = new ACDChannelRepo();
    private AcdAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_dashboard_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AcdAdapter(getContext());
        adapter.setItemListener(this);
        list.setAdapter(adapter);
        // the repo reads the org's channels once it watches them (as the dashboard does)
        repo.setOnChangedListener(new BaseRepo.OnRepoChangedListener<BinderItem>() {
            @Override
            public void onCreated(List<BinderItem> items) {
                showChannels();
            }

            @Override
            public void onDeleted(List<BinderItem> items) {
                showChannels();
            }

            @Override
            public void onUpdated(List<BinderItem> items) {
                showChannels();
            }
        });
        // Shows whatever the repo already holds, since its listeners fire only on later changes.
        showChannels();
    }

    private void showChannels() {
        List<BinderItem> channels = repo.getList();
        // A null list means nothing to show yet, and a null view means the fragment's view is
        // gone; either way nothing is touched. adapter is set before the listener is registered,
        // so it is not null here.
        if (channels == null || getView() == null) {
            return;
        }
        // setItems does not notify, so the notify on the next line is required for the rows to
        // change.
        adapter.setItems(channels);
        adapter.notifyDataSetChanged();
        // The empty view is shown only for a loaded but empty list, never while the list is still
        // null.
        getView().findViewById(R.id.dashboard_list_empty).setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the repo after the fragment is destroyed; no further showChannels calls are
        // expected.
        repo.cleanup();
    }

    @Override
    public void onItemClick(BinderItem item) {
        MepClientInternal.openLiveChat(item, null);
    }
}
