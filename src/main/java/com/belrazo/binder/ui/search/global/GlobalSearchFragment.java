/*
 * Runs a search screen in which the toolbar's SearchView supplies the query and a ViewFlipper
 * switches between the condition layout (child 0: history and type list) and the result layout
 * (child 1). Every path that starts a search (submitting, choosing a history term, choosing a
 * type, retrying, loading more, or returning from the filter screen) ends in doSearch. doSearch
 * hands the keywords, the current searchType and the filter state to the presenter, which answers
 * through the GlobalSearchView callbacks. The filter state is made of sharedInBinders,
 * sharedByContacts and dateRange. It is set from the filter screen's result and dropped whenever
 * the query turns blank. When the arguments hold a BinderObjectVO, the search is scoped to that
 * one board, and a local broadcast can close the screen.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import org.apache.commons.lang3.StringUtils;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchFragment extends BasePresenterFragment<GlobalSearchPresenter>
        implements GlobalSearchConditionLayout.OnSearchTermListener, GlobalSearchView,
                SearchTypeAdapter.OnSearchTypeListener,
                GlobalSearchResultLayout.ResultActionListener, View.OnClickListener {
    /**
     * Used both to open the filter fragment and to recognise its result in onActivityResult.
     */
    private static final int REQUEST_CODE_SEARCH_FILTER = 100;

    /**
     * Type sent to the presenter. It is reset to "message" on each submitted query and each chosen
     * history term, and only onTypeSelected sets it to another value.
     */
    private String searchType = "message";
    private ViewFlipper flipper;
    private GlobalSearchConditionLayout conditionLayout;
    private GlobalSearchResultLayout resultLayout;
    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * Set by onSearchTermSelected just before it calls setQuery, so that the next
     * onQueryTextChange returns at once instead of flipping back to the condition layout. That
     * callback clears the flag again.
     */
    private boolean skipQueryChange;
    private List<UserBinderVO> sharedInBinders;
    private ArrayList<ContactInfo> sharedByContacts;
    /**
     * Null means no date filter.
     */
    private GlobalSearchInteractor.DateRange dateRange;
    /**
     * Non-null only when the "entity" argument unwraps to a BinderObjectVO. This switches the
     * fragment into binder-scoped search.
     */
    private Board binderObject;

    public GlobalSearchFragment() {
    }

    /**
     * No arguments are set, so binderObject stays null and the search is global.
     */
    public static GlobalSearchFragment newInstance() {
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter("action_kill_search_activity");
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole fragment lifetime, not just while the view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);
        // The presenter is created before any view exists and is only attached in onViewCreated.
        presenter = new GlobalSearchPresenterImpl();
        Bundle bundle = getArguments();
        if(bundle != null) {
            Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
            if(obj instanceof BinderObjectVO) {
                binderObject = ((BinderObjectVO) obj).toBinderObject();
            }
        }
        presenter.init(null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.global_search_toolbar);
        // Makes the toolbar the support action bar, so the menu built in onCreateOptionsMenu,
        // including the SearchView, appears in it.
        setupToolbar();
        toolbar.setTitleTextColor(ThemeManager.getInstance().getTitleTextColor());
        flipper = (ViewFlipper) view.findViewById(R.id.global_search_flipper);
        conditionLayout =
                (GlobalSearchConditionLayout) view
                        .findViewById(R.id.layout_search_condition_layout);
        // Both layouts receive the same binderObject, which is null for a global search.
        conditionLayout.setFromBinderSearch(binderObject);
        conditionLayout.setActionListener(this);
        conditionLayout.setTypeActionListener(this);
        resultLayout =
                (GlobalSearchResultLayout) view.findViewById(R.id.layout_search_result_layout);
        resultLayout.setFromBinderSearch(binderObject);
        resultLayout.setTypeActionListener(this);
        resultLayout.setOnResultActionListener(this);
        resultLayout.setOnFilterClickListener(this);
        // Attached last, after both layouts are wired up, because callbacks such as showResults
        // use resultLayout without a null check.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
        // Dropping the listeners means the result layout no longer refers back to this fragment.
        if (resultLayout != null) {
            resultLayout.setOnFilterClickListener(null);
            resultLayout.setOnResultActionListener(null);
            resultLayout.setTypeActionListener(null);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_glpbal_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_global_search);
        // Expanded at once so the screen opens with the search field ready. Collapsing it closes
        // the activity, as the listener below shows.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(false);
        // Removes the background of the AppCompat SearchView's search plate, if that view is
        // found.
        View plate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search field closes the whole screen. Returning false refuses the
                // collapse itself.
                getActivity().finish();
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // blank queries are ignored
                if (!StringUtils.isEmpty(query) && !StringUtils.isEmpty(query.trim())) {
                    // Child 1 is the result layout. The toolbar loses its elevation while results
                    // are shown and gets it back when the condition layout returns.
                    flipper.setDisplayedChild(1);
                    if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbar.setElevation(0);
                    }
                    if (conditionLayout != null) {
                        conditionLayout.addSearchHistory(query.trim());
                    }
                    if (resultLayout != null) {
                        // A new query always starts on the message tab. The history receives the
                        // trimmed text, while doSearch gets the query as typed.
                        resultLayout.setSelectPos("message");
                    }
                    GlobalSearchFragment.this.searchType = "message";
                    GlobalSearchFragment.this.doSearch(query, false);

                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                if (skipQueryChange) {
                    skipQueryChange = false;
                    return false;
                } else {
                    // Any edit the user types brings back the condition layout.
                    flipper.setDisplayedChild(0);
                    if (StringUtils.isEmpty(newText) || StringUtils.isEmpty(newText.trim())) {
                        // A blank query drops every filter, so the next search runs unfiltered.
                        clearFilters();
                        // Four times the screen density, that is 4dp in pixels; for example, a
                        // density of 2.0 gives 8px.
                        float density =
                                getActivity().getResources().getDisplayMetrics().density * 4;
                        if (toolbar != null
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            toolbar.setElevation(density);
                        }
                        if (conditionLayout != null) {
                            conditionLayout.updateHistoryVisibility();
                        }

                    } else if (conditionLayout != null) {
                        // Non-blank text shows the type list, and choosing an entry leads to
                        // onTypeSelected.
                        conditionLayout.showTypeList();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in setupToolbar, and it closes the screen like collapsing
        // the search field does.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchView != null) {
            // Keeps the query field from holding focus when the fragment resumes.
            searchView.clearFocus();
        }
    }

    @Override
    public void showResults(List<GlobalSearchInteractor.SearchItem> searchItems) {
        // No null check here, so this relies on the view being created before the presenter
        // delivers results.
        resultLayout.setResultData(searchItems);
    }

    @Override
    public void showNoResults() {
        if (resultLayout != null) {
            resultLayout.showError();
        }
    }

    @Override
    public void showMoreResults(List<GlobalSearchInteractor.SearchItem> searchItems) {
        resultLayout.appendResults(searchItems);
    }

    @Override
    public void showProgress() {
        if (resultLayout != null) {
            resultLayout.showLoading();
        }
    }

    @Override
    public void hideProgress() {
        if (resultLayout != null) {
            resultLayout.hideProgress();
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        // The message is shown through the result layout's keyword text.
        resultLayout.setKeyWords(errorMessage);
    }

    @Override
    public void onLoadMore() {
        // Passing true asks the presenter for further results with the same query, type and
        // filters.
        doSearch(searchView.getQuery().toString(), true);
    }

    @Override
    public void onRetryClick() {
        // Runs the current query again from the start, with loadMore false.
        doSearch(searchView.getQuery().toString(), false);
    }

    /**
     * Searches the text currently in the SearchView with the chosen type, and records that text in
     * the history.
     */
    @Override
    public void onTypeSelected(String searchType) {
        this.searchType = searchType;
        flipper.setDisplayedChild(1);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(searchView.getQuery().toString().trim());
        }
        if (resultLayout != null) {
            resultLayout.setSelectPos(searchType);
        }
        UiUtils.hideSoftKeyboard(getActivity());
        doSearch(searchView.getQuery().toString(), false);
    }

    @Override
    public void onEmptyButtonClick() {
        // Returns to the condition layout with no filters and an empty query, as a blank query
        // typed by hand would.
        flipper.setDisplayedChild(0);
        clearFilters();
        float density = getActivity().getResources().getDisplayMetrics().density * 4;
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(density);
        }
        if (searchView != null) {
            searchView.setQuery("", false);
        }
        if (conditionLayout != null) {
            conditionLayout.updateHistoryVisibility();
        }
    }

    @Override
    public void onSearchTermSelected(String searchTerm) {
        // Must be set before setQuery, which raises onQueryTextChange.
        skipQueryChange = true;
        if (conditionLayout != null) {
            conditionLayout.addSearchHistory(searchTerm);
        }
        flipper.setDisplayedChild(1);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        if (searchView != null) {
            searchView.setQuery(searchTerm, false);
        }

        UiUtils.hideSoftKeyboard(getActivity());
        searchType = "message";
        if (resultLayout != null) {
            resultLayout.setSelectPos("message");
        }
        // History terms always search the message type first.
        doSearch(searchTerm, false);
    }

    /**
     * Reads searchType and the filter fields at call time, so any change made just before the call
     * is used. The shared-in list is never null but may be empty, while the shared-by list is null
     * when no contact filter is set.
     */
    private void doSearch(final String keywords, final boolean loadMore) {
        if (presenter != null) {
            presenter.startSearch(keywords, searchType, getSharedInIds(), getSharedByIds(),
                    dateRange == null ? null : dateRange, loadMore);
        }
    }

    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a binder-scoped search closes on this broadcast, and a global search ignores
            // it.
            if (intent.getAction().equals("action_kill_search_activity")
                    && binderObject != null) {
                getActivity().finish();
            }
        }
    };

    /**
     * In a binder search the result is a one-item list holding the board's object id, and any
     * shared-in filter is ignored. In a global search with no filter the result is an empty list.
     */
    private List<String> getSharedInIds() {
        List<String> ids = new ArrayList<String>();
        if (binderObject != null) {//binder search
            ids.add(binderObject.getObjectId());
        } else {//global search
            if (sharedInBinders != null) {
                for (UserBinderVO vo : sharedInBinders) {
                    ids.add(vo.toUserBinder().getBoardId());
                }
            }
        }
        return ids;
    }

    /**
     * Returns null rather than an empty list when no contact filter is set, unlike getSharedInIds.
     */
    private List<String> getSharedByIds() {
        if (sharedByContacts != null) {
            List<String> ids = new ArrayList<String>();
            for (ContactInfo model : sharedByContacts) {
                ids.add(model.getTeamId2());
            }
            return ids;
        } else {
            return null;
        }
    }

    private void setupToolbar() {
        // The cast assumes the host activity is an AppCompatActivity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
                    true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored here.
        if (requestCode == REQUEST_CODE_SEARCH_FILTER && resultCode == Activity.RESULT_OK) {
            // A result with no extras clears all three filters.
            if (data.getExtras() == null) {
                sharedByContacts = null;
                dateRange = null;
                sharedInBinders = null;
            } else {
                // Each filter is set or cleared on its own, depending on whether its key is
                // present.
                if (data.getExtras().containsKey("shared_by_filter")) {
                    sharedByContacts =
                            data.getParcelableArrayListExtra("shared_by_filter");
                } else {
                    sharedByContacts = null;
                }
                if (data.getExtras().containsKey("date_sent_filter")) {
                    dateRange =
                            data.getParcelableExtra("date_sent_filter");
                } else {
                    dateRange = null;
                }
                if (data.getExtras().containsKey("shared_in_filter")) {
                    sharedInBinders =
                            (List<UserBinderVO>) Parcels.unwrap(data.getParcelableExtra("shared_in_filter"));
                } else {
                    sharedInBinders = null;
                }
            }
            // Counts the active filters for the result layout. For example, a contact filter plus
            // a date range gives setLoadingMore(true, 2), and no filters give (false, 0).
            if (sharedByContacts == null && dateRange == null && sharedInBinders == null) {
                resultLayout.setLoadingMore(false, 0);
            } else {
                int num = 0;
                if (sharedByContacts != null) {
                    num++;
                }
                if (dateRange != null) {
                    num++;
                }
                if (sharedInBinders != null) {
                    num++;
                }
                resultLayout.setLoadingMore(true, num);
            }
            // Reruns the current query from the start so the new filters take effect.
            doSearch(searchView.getQuery().toString(), false);
        }
    }

    /**
     * Resets the result layout's filter count to zero and drops all three filters.
     */
    private void clearFilters() {
        if (resultLayout != null) {
            resultLayout.setLoadingMore(false, 0);
        }
        if (sharedByContacts != null) {
            sharedByContacts.clear();
            sharedByContacts = null;
        }
        if (dateRange != null) {
            dateRange = null;
        }
        if (sharedInBinders != null) {
            sharedInBinders.clear();
            sharedInBinders = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_filter) { // Filter button clicked
            // Puts the current filters under the same keys that onActivityResult reads, so the
            // filter screen opens with the selections already in place.
            Bundle args = new Bundle();
            if (sharedInBinders != null) {
                args.putParcelable("shared_in_filter",
                        Parcels.wrap(sharedInBinders));
            }
            if (sharedByContacts != null) {
                args.putParcelableArrayList("shared_by_filter", sharedByContacts);
            }
            if (dateRange != null) {
                args.putParcelable("date_sent_filter", dateRange);
            }
            if (binderObject != null) {
                // The binder scope is sent as a BinderObjectVO that carries only the board's
                // object id and an empty item id, together with the binder_search flag.
                EntityVO vo = new BinderObjectVO();
                vo.setItemId("");
                vo.setObjectId(binderObject.getObjectId());
                args.putParcelable("BinderObjectVO", Parcels.wrap(vo));
                args.putBoolean("binder_search", true);

            }
            // The filter screen's answer comes back to onActivityResult under
            // REQUEST_CODE_SEARCH_FILTER.
            UiUtils.startFragmentForResult(getActivity(), GlobalSearchFragment.this,
                    REQUEST_CODE_SEARCH_FILTER, MXStackActivity.class,
                    GlobalSearchFilterFragment.class.getName(), args);
        }
    }
}
