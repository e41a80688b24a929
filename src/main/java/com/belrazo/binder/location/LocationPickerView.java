package com.belrazo.binder.location;

import com.belrazo.binder.core.mvp.BaseView;

import java.util.ArrayList;

/**
 * The location picker screen as its presenter drives it: the selected place and its address
 * line, search results and nearby places, and the result handed back to the caller.
 */
public interface LocationPickerView extends BaseView {
    void setListVisible(boolean visible);

    void setPlace(LocationPlace place, boolean updateText, boolean showCurrent);

    void clearPoiList();

    void updateAddressText();

    void setPlaceNames(String name, String address);

    void setSearchAdapter(LocationSearchAdapter adapter);

    void setSearchResults(ArrayList<LocationPlace> places);

    void setPoiList(ArrayList<LocationPlace> places);

    void returnSelectedPlace();
}
