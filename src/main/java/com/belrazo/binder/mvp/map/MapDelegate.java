package com.belrazo.binder.mvp.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.location.LocationPlace;
import com.belrazo.binder.location.LocationPresenter;

/**
 * The host's map inside the location picker (UiCallback.createMapDelegate): it follows the
 * picker's lifecycle, shows and selects places, searches them and submits the selected one
 * through the picker's presenter.
 */
public interface MapDelegate {
    void setPresenter(LocationPresenter presenter);

    void onCreate(Fragment fragment, Bundle savedInstanceState);

    void onViewCreated(Fragment fragment, View view, Bundle savedInstanceState);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onStop(Fragment fragment);

    void onDestroy(Fragment fragment);

    void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    void selectPlace(LocationPlace place);

    void moveToCurrentLocation();

    void search(String query);

    /**
     * The search result at this position (of the results it handed to the picker) becomes the
     * selected place.
     */
    void selectSearchResult(int position);

    void onPoiItemClick();

    void submit();
}
