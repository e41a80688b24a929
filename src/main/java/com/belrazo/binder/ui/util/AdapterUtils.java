package com.belrazo.binder.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Ties list rows to the adapter that made them, so that the adapter can let its rows go at once:
 * releaseAdapter cancels the pending image loads of every row the adapter made.
 */
public final class AdapterUtils {

    // Adapter -> the rows it made. Both sides are weak: a row or adapter that is gone drops out.
    private static final Map<Object, Map<View, Boolean>> ROWS = new WeakHashMap<>();

    private AdapterUtils() {
    }

    /**
     * Records that row was made by adapter. Called once when the row is inflated.
     */
    public static void bindAdapter(Object adapter, View row) {
        if (adapter == null || row == null) {
            return;
        }
        synchronized (ROWS) {
            Map<View, Boolean> rows = ROWS.get(adapter);
            if (rows == null) {
                rows = new WeakHashMap<>();
                ROWS.put(adapter, rows);
            }
            rows.put(row, Boolean.TRUE);
        }
    }

    /**
     * Lets go of the adapter's rows: the image loads of their image views are cancelled and the
     * images cleared. Rows made afterwards are tied again by bindAdapter.
     */
    public static void releaseAdapter(Object adapter) {
        if (adapter == null) {
            return;
        }
        List<View> rows;
        synchronized (ROWS) {
            Map<View, Boolean> bound = ROWS.remove(adapter);
            rows = bound != null ? new ArrayList<>(bound.keySet()) : Collections.<View>emptyList();
        }
        for (View row : rows) {
            clearImages(row);
        }
    }

    /**
     * Cancels the view's pending image load and clears its image.
     */
    public static void clearImage(ImageView view) {
        if (view == null) {
            return;
        }
        // The application's request manager: the view's activity may already be destroyed here.
        Glide.with(view.getContext().getApplicationContext()).clear(view);
        view.setImageDrawable(null);
    }

    private static void clearImages(View view) {
        if (view instanceof ImageView) {
            clearImage((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImages(group.getChildAt(i));
            }
        }
    }
}
