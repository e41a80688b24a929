package com.belrazo.binder.core.base;

import android.content.res.Resources;

/**
 * Resources over another Resources' assets, display metrics and configuration, for a component
 * (a service) that hands out resources of its own.
 */
public class ResourcesWrapper extends Resources {

    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
