/*
 * Presenter for the annotation tools view, initialised with a Context, that also exposes the
 * current tool list.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;

import java.util.List;

public interface ToolListProvider extends Presenter<AnnotationToolsView, Context> {
    List<AnnotationTool> getTools();
}
