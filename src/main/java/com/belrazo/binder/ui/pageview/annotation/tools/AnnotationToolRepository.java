package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import java.util.List;

/**
 * The annotation tools the user has chosen to show.
 */
public interface AnnotationToolRepository {
    void load(Context context);

    List<AnnotationTool> getTools();

    void cleanup();
}
