/*
 * Supplies plain ImageElement instances and opens the image picker when the user taps away from
 * the current image.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import app.annotation.element.ImageElement;

/**
 * a drawer to draw the image.
 */
public class ImageDrawer extends BitmapDrawer<ImageElement> {

    @Override
    protected void refreshPage() {
        pageControl.showImagePicker();
    }


    @Override
    protected ImageElement createElement() {
        return new ImageElement();
    }
}
