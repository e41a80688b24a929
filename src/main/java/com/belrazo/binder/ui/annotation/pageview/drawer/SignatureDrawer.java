package com.belrazo.binder.ui.annotation.pageview.drawer;

import app.annotation.element.SignatureAnnotation;

/**
 * The signature tool: places the signer's signature image on the page; a tap without one asks
 * the page to have a signature made.
 */
public class SignatureDrawer extends BitmapDrawer<SignatureAnnotation> {

    @Override
    protected SignatureAnnotation createElement() {
        return new SignatureAnnotation();
    }

    @Override
    protected void refreshPage() {
        pageControl.refreshPage();
    }
}
