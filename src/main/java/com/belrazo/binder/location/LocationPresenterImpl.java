/*
 * The presenter's state is two references: the view, set by attachView and cleared by detachView,
 * and the binder, set by initialize and cleared by cleanup. Each picker method reads the view
 * field once for the null check and again for the call, with no locking, so calls are expected on
 * one thread. Nothing is queued while detached, so any state pushed in that gap must be pushed
 * again after the next attachView.
 */
package com.belrazo.binder.location;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;

/**
 * The location picker's presenter: the host's map (MapDelegate) drives the picker through it, and
 * each call goes on to the attached LocationPickerView. Calls made while no view is attached are
 * dropped.
 */
public class LocationPresenterImpl implements LocationPresenter {
    private LocationPickerView view;
    private UserBinder binder;

    @Override
    public void initialize(UserBinder data) {
        // Kept apart from the view: cleanup clears it, but detachView does not.
        binder = data;
    }

    @Override
    public void attachView(LocationPickerView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the binder stays until cleanup, so the same presenter can be
        // attached again.
        view = null;
    }

    @Override
    public void cleanup() {
        binder = null;
    }

    @Override
    public void setListVisible(boolean visible) {
        if (view != null) {
            view.setListVisible(visible);
        }
    }

    @Override
    public void setPlace(LocationPlace place, boolean updateText, boolean showCurrent) {
        if (view != null) {
            view.setPlace(place, updateText, showCurrent);
        }
    }

    @Override
    public void clearPoiList() {
        if (view != null) {
            view.clearPoiList();
        }
    }

    @Override
    public void updateAddressText() {
        if (view != null) {
            view.updateAddressText();
        }
    }

    @Override
    public void setPlaceNames(String name, String address) {
        if (view != null) {
            view.setPlaceNames(name, address);
        }
    }

    @Override
    public void setSearchAdapter(LocationSearchAdapter adapter) {
        if (view != null) {
            view.setSearchAdapter(adapter);
        }
    }

    @Override
    public void setSearchResults(ArrayList<LocationPlace> places) {
        if (view != null) {
            view.setSearchResults(places);
        }
    }

    /**
     * hideProgress and showProgress reach the BaseView methods that the picker view inherits.
     */
    @Override
    public void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Override
    public void returnSelectedPlace() {
        if (view != null) {
            view.returnSelectedPlace();
        }
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    @Override
    public void setPoiList(ArrayList<LocationPlace> places) {
        if (view != null) {
            view.setPoiList(places);
        }
    }
}
