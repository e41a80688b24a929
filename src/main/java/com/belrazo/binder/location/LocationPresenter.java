/*
 * Presenter contract for the location picker. Its methods have the same names and parameters as
 * the view updates that LocationPickerFragment implements: the POI and search lists, the selected
 * place and its label, progress, and returning the result.
 */
package com.belrazo.binder.location;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.core.mvp.Presenter;

import java.util.ArrayList;

public interface LocationPresenter extends Presenter<LocationPickerView, UserBinder> {
    void setListVisible(boolean visible);

    void setPlace(LocationPlace place, boolean updateText, boolean showCurrent);

    void clearPoiList();

    void updateAddressText();

    void setPlaceNames(String name, String address);

    void setSearchAdapter(LocationSearchAdapter adapter);

    void setSearchResults(ArrayList<LocationPlace> places);

    void hideProgress();

    void returnSelectedPlace();

    void showProgress();

    void setPoiList(ArrayList<LocationPlace> places);
}
