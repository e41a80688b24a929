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

import java.util.List;

/**
 * All live chat (ACD) channels of the org (the dashboard shows three); a tap starts or opens the
 * live chat.
 */
public class AcdListFragment extends BaseFragment implements AcdAdapter.AcdItemListener {
    public static final String ARG_OPTIONS = "AcdListFragment";

    private final ACDChannelRepo repo = new ACDChannelRepo();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_dashboard_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        AcdAdapter adapter = new AcdAdapter(getContext());
        adapter.setItemListener(this);
        List<BinderItem> channels = repo.getList();
        adapter.setItems(channels);
        list.setAdapter(adapter);
        view.findViewById(R.id.dashboard_list_empty).setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        repo.cleanup();
    }

    @Override
    public void onItemClick(BinderItem item) {
        MepClientInternal.openLiveChat(item, null);
    }
}
