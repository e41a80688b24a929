/*
 * Lets the presenter hand the view a stored image path, which may be null.
 */
package com.belrazo.binder.ui.pageview.signature.presenter;

import com.belrazo.binder.core.mvp.BaseView;

public interface SignatureView extends BaseView {

    void showSignature(String path);
}
