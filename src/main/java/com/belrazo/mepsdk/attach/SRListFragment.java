/*
 * Splits every entity in the binder cache into two lists by its SR status: 10 or 20 go to the open
 * list, and any other value goes to the closed list, which is drawn dimmed. A collection listener
 * on the cache rebuilds both lists on any add, update or delete. It is registered when the view is
 * made and removed in onDestroyView, so refresh only runs while the lists exist. The toolbar's
 * close icon finishes the activity, and the New button opens CreateSrFragment.
 */
package com.belrazo.mepsdk.attach;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's service requests (the "sr_boards" list): open ones (status 10 or 20) first, the
 * closed ones dimmed below; a row opens the request, New opens CreateSrFragment.
 */
public class SRListFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = SRListFragment.class.getSimpleName();

    /**
     * Both adapters are made once with the fragment and outlive view re-creation; each refresh
     * replaces their whole contents.
     */
    private final SRAdapter openAdapter = new SRAdapter();
    private final SRAdapter closedAdapter = new SRAdapter();

    /**
     * The changed items are ignored; every event rebuilds both lists from the full cache.
     */
    private final CollectionListener<UserBinder> listener = new CollectionListener<UserBinder>() {
        @Override
        public void onAdded(Collection<UserBinder> items) {
            refresh();
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            refresh();
        }

        @Override
        public void onDeleted(Collection<UserBinder> items) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_sr_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.sr_list_toolbar);
        toolbar.setTitle(R.string.mep_Service_Requests);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this);
        view.findViewById(R.id.btn_sr_new).setOnClickListener(this);
        RecyclerView openList = (RecyclerView) view.findViewById(R.id.sr_open_list);
        openList.setLayoutManager(new LinearLayoutManager(getContext()));
        openList.setAdapter(openAdapter);
        RecyclerView closedList = (RecyclerView) view.findViewById(R.id.sr_closed_list);
        closedList.setLayoutManager(new LinearLayoutManager(getContext()));
        closedAdapter.setDimmed(true);
        closedList.setAdapter(closedAdapter);
        // Registered before the first refresh, so a change that arrives after this point still
        // triggers a rebuild.
        CoreSdk.getInstance().getBinderCache().addCollectionListener(listener);
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes, so a later cache change does not refresh the lists of a
        // destroyed view.
        CoreSdk.getInstance().getBinderCache().removeCollectionListener(listener);
        super.onDestroyView();
    }

    private void refresh() {
        List<UserBinder> open = new ArrayList<>();
        List<UserBinder> closed = new ArrayList<>();
        for (UserBinder binder : CoreSdk.getInstance().getBinderCache().getEntities()) {
            // Example: an entity with status 10 or 20 lands in the open list; one with 0, 30 or
            // any other value lands in the closed list.
            if (binder.getAcdSrStatus() == 10L || binder.getAcdSrStatus() == 20L) {
                open.add(binder);
            } else {
                closed.add(binder);
            }
        }
        // Each list is redrawn whole, so rows can move between the open and closed lists on any
        // refresh.
        openAdapter.setBinders(open);
        openAdapter.notifyDataSetChanged();
        closedAdapter.setBinders(closed);
        closedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sr_new) {
            // Opens CreateSrFragment inside the activity class the navigator returns, tagged with
            // CreateSrFragment.TAG.
            UiUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8),
                    CreateSrFragment.class.getName(), null, CreateSrFragment.TAG);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
