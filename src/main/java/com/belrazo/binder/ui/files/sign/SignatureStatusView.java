/*
 * Defines the callback the presenter uses when the displayed signature file is removed.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BaseView;

public interface SignatureStatusView extends BaseView {
    void showFileDeleted();
}
