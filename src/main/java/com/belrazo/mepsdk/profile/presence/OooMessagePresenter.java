/*
 * Presenter contract for saving one out-of-office message template.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.core.mvp.Presenter;

public interface OooMessagePresenter extends Presenter<OooMessageView, Void> {

    void saveMessage(int id, String title, String message);

}
