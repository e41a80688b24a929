/*
 * Lists every quick link vertically with its URL as the subtitle. Links held locally by
 * QuickLinksUtil are shown at once. Then loadQuickLinks fetches the rest, and its answer is shown
 * ahead of the local links, replacing the first list whole. A failed load leaves the local links
 * in place. A tap is passed, together with this fragment, to the quick link listener registered on
 * MepClientInternal, if there is one.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.QuickLinksUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All quick links (the channels' ones, then the org's), in a vertical list; a tap goes to the
 * host's quick link listener.
 */
public class QuickLinkListFragment extends BaseFragment implements QuickLinkAdapter.QuickLinkActionListener {
    public static final String binder = "QuickLinkListFragment";

    private QuickLinkAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_dashboard_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.dashboard_list_empty);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Style 0, so each row shows the link's URL under its title, and this fragment receives
        // the taps.
        adapter = new QuickLinkAdapter(getContext(), 0, this);
        list.setAdapter(adapter);
        final List<QuickLinkData> localLinks = QuickLinksUtil.getQuickLinks(1);
        show(localLinks);
        QuickLinksUtil.loadQuickLinks(new ResultCallback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> links) {
                // Copied into a new list so the loaded list itself is left unchanged. The loaded
                // links come first and the local ones after, and setLinks does not re-sort, so
                // this is the order shown.
                List<QuickLinkData> all = new ArrayList<>(links);
                all.addAll(localLinks);
                show(all);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    private void show(List<QuickLinkData> links) {
        // setLinks neither sorts nor notifies, hence the explicit notifyDataSetChanged; the empty
        // view follows the size of the given list.
        adapter.setLinks(links);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(links.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onQuickLinkClick(QuickLinkData data) {
        MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkCallback();
        if (listener != null) {
            // With no registered listener a tap does nothing.
            listener.onQuickLinkSelected(null, null, data, this);
        }
    }
}
