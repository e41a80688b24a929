package com.belrazo.binder.ui.annotation.pageview.widget;

/**
 * Colour of the annotation widgets (the overlay frames, the text style popup and the sign-field
 * highlight). The home screen sets it to the app's accent colour.
 */
public final class AnnotationWidget {
    public static int themeColor = 0xff1f5fad;

    private AnnotationWidget() {
    }
}
