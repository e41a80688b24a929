/*
 * Sets up the existing-checklist screen. onCreate builds the adapter and a presenter from the
 * BinderFlowVO argument, and onViewCreated connects the list and search box before attaching
 * itself to the presenter. Attaching makes the presenter fetch checklists and pass them back
 * through showChecklist. Each change of the search text refilters the adapter, and a tap on a row
 * comes back through onChecklistClick.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

import java.util.List;

/**
 * Lists the existing checklists of a binder flow. Choosing one hands it to the presenter and then
 * returns to the checklist screen.
 */
public class ExistChecklistFragment extends BasePresenterFragment<ExistChecklistPresenter> implements ExistChecklistView, ActionBarProvider, ExistChecklistAdapter.OnChecklistClickListener, View.OnClickListener {

    private ExistChecklistAdapter adapter;
    private RecyclerView recyclerView;
    private ClearableEditText searchView;

    /**
     * The text is set before applying because the adapter's filter matches against its stored
     * filterText.
     */
    private void filterChecklist(String query) {
        if (adapter != null) {
            adapter.setFilterText(query);
            adapter.applyFilter();
        }
    }

    /*************************************************
     * ExistChecklistAdapter.OnChecklistClickListener
     *************************************************/
    @Override
    public void onChecklistClick(Checklist checklist) {
        if (checklist == null) {
            return;
        }

        // Closes first, even when no presenter exists: the checklist screen takes the selection
        // only once its view is back.
        this.onClose();

        if (presenter != null) {
            presenter.selectChecklist(checklist);
        }
    }

    /*************************************************
     * ActionBarProvider
     *************************************************/
    @Override
    public ActionBarConfig createActionBarConfig(boolean customActionBarEnabled) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.reset();
                actionBarView.clearButtons();
                actionBarView.setTitle(getString(R.string.Existing_List));
            }
        };
    }

    /**
     * Returns the same config as createActionBarConfig.
     */
    public ActionBarConfig getActionBarConfig(boolean customActionBarEnabled) {
        return createActionBarConfig(customActionBarEnabled);
    }

    @Override
    public void onClick(View v) {
        // Only the view with id btn_left_text closes the screen; other clicks are ignored.
        if (v.getId() == R.id.btn_left_text) {
            onClose();
        }
    }

    protected void onClose() {
        // popBackStackImmediate carries out the pop before returning rather than scheduling it.
        getFragmentManager().popBackStackImmediate();
    }

    /*************************************************
     * BasePresenterFragment
     *************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists before any view, so showChecklist and filterChecklist can use it as
        // soon as the view is attached.
        adapter = new ExistChecklistAdapter(this);

        // The arguments must hold a Parceler-wrapped BinderFlowVO under the key BinderFlowVO; it
        // is turned into the BinderFlow the presenter starts from.
        BinderFlowVO binderFlowVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFlowVO"));

        presenter = new ExistChecklistPresenterImpl();
        // initialize runs before attachView, which needs the interactor it creates.
        presenter.initialize(binderFlowVO.toBinderFlow());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exist_checklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        searchView = (ClearableEditText) view.findViewById(R.id.search_query);
        searchView.setOnEventListener(new ClearableEditText.SearchListener() {
            @Override
            public void onSearchCleared() {

            }

            @Override
            public void onSearchChanged(String text) {
                // Every reported text change refilters the list.
                filterChecklist(text);
            }
        });

        // Attached last, once the adapter is on the RecyclerView, because attaching starts the
        // fetch that ends in showChecklist.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showChecklist(List<Checklist> checklistList) {
        if (adapter != null) {
            // setItems drops the adapter's filter backup and does not notify, hence the explicit
            // notifyDataSetChanged; any search text already typed is not reapplied to the new
            // list.
            adapter.setItems(checklistList);
            adapter.notifyDataSetChanged();
        }
    }
}
