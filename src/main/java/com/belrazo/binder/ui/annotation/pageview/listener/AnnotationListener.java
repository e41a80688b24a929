package com.belrazo.binder.ui.annotation.pageview.listener;

/**
 * Takes the pen style the toolbar picks: stroke and fill colours, stroke width and font size.
 */
public interface AnnotationListener {
    void setStrokeColor(Integer color);

    void setFillColor(Integer color);

    void setStrokeWidth(float width);

    void setFontSize(float fontSize);
}
