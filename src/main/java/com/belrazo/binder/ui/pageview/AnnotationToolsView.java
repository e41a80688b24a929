/*
 * View side of the tools presenter; it receives the active annotation tools.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;

import java.util.List;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<AnnotationTool> list);
}
