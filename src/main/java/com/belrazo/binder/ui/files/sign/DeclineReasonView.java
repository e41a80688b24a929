/*
 * View contract through which the decline presenter reports that the file was deleted.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BaseView;

public interface DeclineReasonView extends BaseView {

    void showFileDeleted();
}
