/*
 * Answers location requests from the device's last known location, trying GPS before network, plus
 * up to five Geocoder addresses near it; the first address names the location entry.
 * fetchCurrentPlace reports error 404 when there is no location; otherwise it saves a plain
 * light-grey 640x400 PNG to the cache and sets it as the place's map image. The picker view posts
 * moveToCurrentLocation, which selects the location and lists the other places as nearby; search
 * fills the list that selectSearchResult indexes. submit snapshots the selection before returning
 * it, and every presenter call is skipped once onDestroy clears the presenter.
 */
package com.belrazo.binder.mvp.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.location.LocationPlace;
import com.belrazo.binder.location.LocationPresenter;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.UiCallback;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host's map and location services (BinderAppManager.setUiCallback), a map
 * renderer and place search that this app does not ship. It draws no map: the current place is the
 * device's last known location (platform LocationManager), named and surrounded by the addresses
 * the platform Geocoder finds there, and a search asks the Geocoder for the typed name. The map's
 * picture of a place sent (LocationPlace.getMapImage) is a plain grey PNG.
 */
public class DeviceMap implements UiCallback, UiCallback.LocationManager, MapDelegate {
    private static final String TAG = "DeviceMap";
    private static final int MAX_PLACES = 5;
    private static final int MAP_WIDTH = 640;
    private static final int MAP_HEIGHT = 400;

    private final Context context;
    private LocationPresenter presenter;
    private final List<LocationPlace> searchResults = new ArrayList<>();
    /** The place the map shows, the one sent on submit. */
    private LocationPlace selected;

    public DeviceMap(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public MapDelegate createMapDelegate() {
        return new DeviceMap(context);
    }

    @Override
    public LocationManager getLocationManager() {
        return this;
    }

    @Override
    public void fetchCurrentPlace(Context context, ResultCallback<LocationPlace> callback) {
        List<LocationPlace> here = placesHere();
        if (here.isEmpty()) {
            callback.onError(404, "no current location");
        } else {
            snapshot(here.get(0));
            callback.onCompleted(here.get(0));
        }
    }

    /**
     * The places at the last known location, the location itself first; empty without one.
     */
    private List<LocationPlace> placesHere() {
        android.location.LocationManager locations =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER}) {
                if (location == null) {
                    location = locations.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "placesHere: no location permission");
        }
        if (location == null) {
            return Collections.emptyList();
        }
        List<LocationPlace> places = new ArrayList<>();
        LocationPlace here = new LocationPlace();
        here.setLatitude(location.getLatitude());
        here.setLongitude(location.getLongitude());
        places.add(here);
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
                    location.getLongitude(), MAX_PLACES);
            for (Address address : addresses == null ? Collections.<Address>emptyList() : addresses) {
                places.add(toPlace(address));
            }
        } catch (IOException e) {
            Log.w(TAG, "placesHere: geocoder failed {}", e.getMessage());
        }
        if (places.size() > 1) {
            here.setName(places.get(1).getName());
            here.setAddress(places.get(1).getAddress());
        }
        return places;
    }

    private static LocationPlace toPlace(Address address) {
        LocationPlace place = new LocationPlace();
        place.setName(address.getFeatureName());
        place.setAddress(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName());
        place.setLatitude(address.getLatitude());
        place.setLongitude(address.getLongitude());
        return place;
    }

    @Override
    public void setPresenter(LocationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Fragment fragment, Bundle savedInstanceState) {
    }

    /**
     * The picker opens on the current location, with the places there as the nearby list (posted, as
     * the picker's own views are looked up after this call).
     */
    @Override
    public void onViewCreated(Fragment fragment, View view, Bundle savedInstanceState) {
        view.post(new Runnable() {
            @Override
            public void run() {
                moveToCurrentLocation();
            }
        });
    }

    @Override
    public void onResume(Fragment fragment) {
    }

    @Override
    public void onPause(Fragment fragment) {
    }

    @Override
    public void onStop(Fragment fragment) {
    }

    @Override
    public void onDestroy(Fragment fragment) {
        presenter = null;
    }

    @Override
    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void selectPlace(LocationPlace place) {
        Log.d(TAG, "selectPlace: {}", place == null ? null : place.getName());
        selected = place;
    }

    /** The map's picture of the place: a plain grey image (no map is drawn), saved as a PNG. */
    private void snapshot(LocationPlace place) {
        Bitmap map = Bitmap.createBitmap(MAP_WIDTH, MAP_HEIGHT, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.LTGRAY);
        File file = new File(context.getCacheDir(), "map-" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
            place.setMapImage(file.getPath());
        } catch (IOException e) {
            Log.w(TAG, "snapshot: {}", e.getMessage());
        }
    }

    @Override
    public void moveToCurrentLocation() {
        List<LocationPlace> here = placesHere();
        if (presenter == null || here.isEmpty()) {
            return;
        }
        selected = here.get(0);
        presenter.setPlace(selected, true, true);
        presenter.setPoiList(new ArrayList<>(here.subList(1, here.size())));
    }

    @Override
    public void search(String query) {
        if (presenter == null) {
            return;
        }
        presenter.showProgress();
        searchResults.clear();
        try {
            List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_PLACES);
            for (Address address : addresses == null ? Collections.<Address>emptyList() : addresses) {
                searchResults.add(toPlace(address));
            }
        } catch (IOException e) {
            Log.w(TAG, "search: geocoder failed {}", e.getMessage());
        }
        presenter.setSearchResults(new ArrayList<>(searchResults));
        presenter.hideProgress();
    }

    @Override
    public void selectSearchResult(int position) {
        if (presenter != null && position >= 0 && position < searchResults.size()) {
            selected = searchResults.get(position);
            presenter.setPlace(selected, false, false);
        }
    }

    @Override
    public void onPoiItemClick() {
    }

    @Override
    public void submit() {
        if (presenter != null) {
            if (selected != null) {
                snapshot(selected);
            }
            presenter.returnSelectedPlace();
        }
    }
}
