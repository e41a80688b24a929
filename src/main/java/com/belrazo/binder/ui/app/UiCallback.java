package com.belrazo.binder.ui.app;

import android.content.Context;

import com.belrazo.binder.location.LocationPlace;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.mvp.map.MapDelegate;

/**
 * The host's map and location services (BinderAppManager.setUiCallback): the map shown by the
 * location picker, and the current place shared into a meet.
 */
public interface UiCallback {
    MapDelegate createMapDelegate();

    LocationManager getLocationManager();

    interface LocationManager {
        void fetchCurrentPlace(Context context, ResultCallback<LocationPlace> callback);
    }
}
