/*
 * Screen for picking a place on a map and returning it to the calling activity. Two presenters
 * work together: the base-class LocationPresenterImpl, attached at the end of onViewCreated, and a
 * MapDelegate from the app's UiCallback. The delegate receives onCreate, onViewCreated, onResume,
 * onPause, onStop, onDestroy and onActivityResult, plus the select, search, locate and submit
 * actions. A single ListView shows nearby places in map mode and swaps to searchAdapter in search
 * mode; lists arrive through setPoiList and setSearchResults. selectedPlace holds the current
 * choice, and returnPlace hands it back as the "place" extra with RESULT_OK.
 */
package com.belrazo.binder.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.mvp.map.MapDelegate;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.app.UiCallback;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;

public class LocationPickerFragment
        extends BasePresenterFragment<LocationPresenter>
        implements LocationPickerView, View.OnClickListener,
        ActionBarProvider, BaseActivity.ItemChangeListener {
    private static final String TAG = LocationPickerFragment.class.getSimpleName();
    /**
     * Hides the base class's presenter field: super.presenter is the LocationPresenter and this
     * field is the MapDelegate. The MapDelegate stays null when there is no UiCallback, and every
     * forwarding method then does nothing.
     */
    private MapDelegate presenter;

    private RelativeLayout mapLayout;

    private ImageButton myLocationButton;
    public TextView addressView;

    public AutoCompleteTextView searchView;
    public PlaceListAdapter searchAdapter;
    public Drawable pinDrawable;
    private Drawable currentPinDrawable;
    /**
     * Starts as an empty place so that updateAddressText works before anything is chosen.
     */
    public LocationPlace selectedPlace = new LocationPlace();
    public ProgressBar progressBar;

    private ListView poiList;
    private PlaceListAdapter poiAdapter;
    private ActionBarView actionBar;

    private void onSubmit() {
        submitPlace();
    }

    public void applyPlace(LocationPlace place) {
        if (presenter != null)
            presenter.selectPlace(place);
    }

    @Override
    public void setListVisible(boolean visible) {
        // The POI list and the my-location button are always shown or hidden together.
        if (visible) {
            poiList.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(View.VISIBLE);
        } else {
            poiList.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPlace(LocationPlace place, boolean updateText, boolean showCurrent) {
        // The place is stored in every case. showCurrent only matters when updateText is true, and
        // then picks between the current-location label and the this-location label.
        this.selectedPlace = place;

        if (updateText) {
            if (showCurrent)
                showCurrentLocationLabel();
            else
                showThisLocationLabel();
        }
    }

    private AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectSearchResult(position);
        }
    };

    @Override
    public boolean onBackPressed() {
        // A hidden map layout means search mode is active. Back leaves search mode and consumes
        // the event; otherwise false lets the default handling go on.
        if (!mapLayout.isShown()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    public void requestCurrentLocation() {
        if (presenter != null)
            presenter.moveToCurrentLocation();
    }

    @Override
    public void clearPoiList() {
        if (poiAdapter == null)
            return;
        // Resets the highlighted row to the first position before emptying the list.
        poiAdapter.selectedPosition = 0;
        poiAdapter.clear();
    }

    /**
     * Wraps the place under the "place" key, sets RESULT_OK on the host activity and finishes it.
     */
    public void returnPlace(LocationPlace place) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("place", place);
        intent.putExtras(extras);
        UiUtils.setResultAndFinish(getActivity(), Activity.RESULT_OK, intent);
    }

    public void submitPlace() {
        if (presenter != null)
            presenter.submit();
    }

    public void searchPlaces(String query) {
        if (presenter != null)
            presenter.search(query);
    }

    /**
     * Show current location label.
     */
    public void showCurrentLocationLabel() {
        if (addressView != null) {
            addressView.setText(getString(R.string.current_location));
            // setCompoundDrawables draws with the drawable's existing bounds, which onViewCreated
            // sets. Before that the drawable is null and no icon is shown.
            addressView.setCompoundDrawables(currentPinDrawable, null, null, null);
        }
    }

    /**
     * Search mode hides the action bar and the map and points the list at searchAdapter. Leaving
     * it restores them, clears the query, hides the keyboard and empties the results. poiList,
     * progressBar, searchView and searchAdapter are used without null checks, so onViewCreated
     * must have run.
     */
    public void setSearchMode(boolean search) {
        if (search) {
            if (actionBar != null)
                actionBar.setVisibility(View.GONE);
            if (mapLayout != null)
                mapLayout.setVisibility(View.GONE);
            poiList.setAdapter(searchAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            if (actionBar != null)
                actionBar.setVisibility(View.VISIBLE);
            if (mapLayout != null)
                mapLayout.setVisibility(View.VISIBLE);
            poiList.setAdapter(poiAdapter);
            searchView.setText("");
            AppUtils.hideKeyboard(getActivity(), searchView);
            searchAdapter.clear();
            progressBar.setVisibility(View.GONE);
        }

    }

    public void showThisLocationLabel() {
        if (addressView != null) {
            addressView.setText(getString(R.string.this_location));
            addressView.setCompoundDrawables(pinDrawable, null, null, null);
        }
    }

    /**
     * Update the address label from the selected place
     *
     */
    @Override
    public void updateAddressText() {
        // The text is the first non-blank of name and address, or else the this-location string.
        // For example, a name of "  " with the address "Main St" shows "Main St".
        addressView.setCompoundDrawables(pinDrawable, null, null, null);

        // Each value is tested both raw and trimmed, so whitespace-only values count as blank.
        if (!TextUtils.isEmpty(selectedPlace.getName())
                && !TextUtils.isEmpty(selectedPlace.getName().trim())) {
            addressView.setText(selectedPlace.getName());
        } else if (!TextUtils.isEmpty(selectedPlace.getAddress())
                && !TextUtils.isEmpty(selectedPlace.getAddress().trim())) {
            addressView.setText(selectedPlace.getAddress());
        } else {
            addressView.setText(getString(R.string.this_location));
        }
    }

    @Override
    public void setPlaceNames(String mName, String mAddress) {
        // Changes the current place object in place; after a POI tap this is the same instance
        // held by poiAdapter.
        if (selectedPlace != null) {
            selectedPlace.setName(mName);
            selectedPlace.setAddress(mAddress);
        }
    }

    @Override
    public void setSearchAdapter(LocationSearchAdapter adapter) {
        if (searchView != null && adapter != null)
            searchView.setAdapter(adapter);
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean showProgress) {
        return new ActionBarConfig() {
            @Override
            public void configure(com.belrazo.binder.ui.widget.ActionBarView actionBar) {
                // The action bar is kept so that setSearchMode can hide it and the POI click
                // handler can test whether it is shown.
                LocationPickerFragment.this.actionBar = actionBar;

                String title = null;
                if (TextUtils.isEmpty(title))
                    title = getString(R.string.Location);
                // One listener on the whole action bar dispatches by id: the left Cancel button
                // finishes the activity and the right Send button submits through the delegate.
                actionBar.showRightTextButton(R.string.Send, null);
                actionBar.showLeftTextButton(R.string.Cancel, null);
                actionBar.setTitle(title);
                actionBar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_left_text) {
                            UiUtils.finishActivity(getActivity());
                        } else if (id == R.id.btn_right_text) {
                            onSubmit();
                        }
                    }
                });

            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean showProgress) {
        return createActionBarConfig(showProgress);
    }

    @Override
    public void setSearchResults(ArrayList<LocationPlace> places) {
        // The old results are replaced; a null list is ignored and leaves them as they are.
        if (searchAdapter != null && places != null) {
            searchAdapter.clear();
            searchAdapter.addAll(places);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void returnSelectedPlace() {
        if (selectedPlace != null)
            returnPlace(selectedPlace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the delegate after the base class has seen them.
        if (presenter != null)
            presenter.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Tapping the search field switches to search mode.
        if (v.getId() == R.id.et_map_search) {
            setSearchMode(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up basePresenter
        super.presenter = new LocationPresenterImpl();
        super.presenter.initialize(null);

        // Set up presenter
        UiCallback uiCallback = BinderAppManager.getInstance().getUiCallback();
        if (uiCallback != null) {
            presenter = uiCallback.createMapDelegate();
            presenter.setPresenter(super.presenter);
            presenter.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onDestroy() {
        // In each of these lifecycle callbacks the delegate is called before the superclass
        // method.
        if (presenter != null) {
            presenter.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (presenter != null) {
            presenter.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (presenter != null) {
            presenter.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            presenter.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The delegate receives the view before this method looks up its own widgets and sets its
        // listeners.
        if (presenter != null) {
            presenter.onViewCreated(this, view, savedInstanceState);
        }
        // Bounds are set to each drawable's minimum size because setCompoundDrawables does not
        // size the drawables it is given.
        currentPinDrawable = this.getResources().getDrawable(R.drawable.location_current_position);
        currentPinDrawable.setBounds(0, 0, currentPinDrawable.getMinimumWidth(),
                currentPinDrawable.getMinimumHeight());
        pinDrawable = this.getResources().getDrawable(R.drawable.location_pin_2);
        this.pinDrawable.setBounds(0, 0, pinDrawable.getMinimumWidth(),
                pinDrawable.getMinimumHeight());
        addressView = (TextView) view.findViewById(R.id.tv_map_select_address);
        addressView.setText(getString(R.string.current_location));

        mapLayout = (RelativeLayout) view.findViewById(R.id.rl_map_view_layout);

        searchView = (AutoCompleteTextView) view.findViewById(R.id.et_map_search);
        searchView.setOnClickListener(this);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled, and it is consumed. An empty query hides
                // the progress bar instead of starting a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchView.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        searchPlaces(query);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field hides any progress left over from a search.
                if (s.toString().length() == 0) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // Picks from the autocomplete dropdown go to selectSearchResult, which lets the delegate
        // choose the place by position.
        searchView.setOnItemClickListener(searchItemClickListener);
        // The same adapter is shown in poiList while search mode is active.
        searchAdapter = new PlaceListAdapter(getActivity());

        poiList = (ListView) view.findViewById(R.id.map_poi_list);
        progressBar = (ProgressBar) view.findViewById(R.id.map_progress_loading);

        poiAdapter = new PlaceListAdapter(getActivity());
        poiList.setAdapter(poiAdapter);

        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position:" + position);
                if (presenter != null) {
                    presenter.onPoiItemClick();
                }
                // A visible action bar means map mode, so the position indexes poiAdapter; in
                // search mode it indexes searchAdapter. This relies on actionBar having been set
                // by the action bar config.
                if (actionBar.isShown()) {
                    poiAdapter.selectedPosition = position;
                    poiAdapter.notifyDataSetChanged();
                    selectedPlace = poiAdapter.getItem(position);
                    applyPlace(selectedPlace);
                    updateAddressText();
                } else {
                    selectedPlace = searchAdapter.getItem(position);
                    // The label is the trimmed address when the search result has one.
                    if (selectedPlace.getAddress() != null)
                        selectedPlace.setLabel(selectedPlace.getAddress().trim());
                    applyPlace(selectedPlace);
                    updateAddressText();
                    // Picking a search result also returns to map mode.
                    setSearchMode(false);
                }
            }


        });

        myLocationButton = (ImageButton) view.findViewById(R.id.mx_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the current-location label right away, before the delegate answers the
                // location request.
                addressView.setText(getString(R.string.current_location));
                addressView.setCompoundDrawables(currentPinDrawable, null, null, null);
                requestCurrentLocation();

            }
        });

        // The base presenter is attached last, so its callbacks find every widget already looked
        // up.
        if (super.presenter != null)
            super.presenter.attachView(this);
    }

    @Override
    public void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void selectSearchResult(int position) {
        if (presenter != null)
            presenter.selectSearchResult(position);
        // updateAddressText reads selectedPlace, so it shows whatever place the delegate set
        // through setPlace or setPlaceNames during the selection.
        updateAddressText();
        setSearchMode(false);
    }

    @Override
    public void setPoiList(ArrayList<LocationPlace> places) {
        if (poiAdapter == null)
            return;
        // Resets the highlight to the first row and replaces the whole list with the new places.
        poiAdapter.selectedPosition = 0;
        poiAdapter.clear();

        poiAdapter.addAll(places);
    }

}
