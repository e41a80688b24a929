/*
 * Shows the user's standalone conversations in a vertical list, using the shared dashboard list
 * layout and ProjectsAdapter rows. Once the view exists, one asynchronous request fetches the
 * user's binders. Its callback keeps only the standalone ones, hands them to the adapter, and
 * shows the empty view when none are left or the request fails. The interactor lives as long as
 * the fragment and is cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the user's projects (standalone conversations; the dashboard shows three).
 */
public class ProjectListFragment extends BaseFragment {
    public static final String ARGS = "ProjectListFragment";

    /**
     * Owned by this fragment: it is created with the fragment and cleaned up in onDestroy, so it
     * outlives each recreated view.
     */
    private final BinderInteractor2 interactor = new BinderInteractorImpl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_dashboard_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        final ProjectsAdapter adapter = new ProjectsAdapter(getContext());
        list.setAdapter(adapter);
        // The view is captured final so the callback can reach the empty view. The request runs
        // each time the view is created, and the adapter stays empty until it answers.
        interactor.listUserBinders(false, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                // A fresh list is built for each answer, and setProjects replaces the adapter's
                // rows rather than adding to them, so a repeated answer does not duplicate rows.
                List<UserBinder> projects = new ArrayList<>();
                for (UserBinder binder : binders) {
                    if (binder.isStandalone()) {
                        projects.add(binder);
                    }
                }
                adapter.setProjects(projects);
                view.findViewById(R.id.dashboard_list_empty).setVisibility(projects.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed request leaves the adapter empty and shows the same empty view as a
                // user with no projects.
                view.findViewById(R.id.dashboard_list_empty).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        interactor.cleanup();
    }
}
