/*
 * Presenter contract bound to PasswordSettingsView with no entity, exposing canChangePassword,
 * updateEmail and submitChange.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.Presenter;

public interface PasswordSettingsPresenter extends Presenter<PasswordSettingsView, Void> {
    public boolean canChangePassword();
    public void updateEmail(String email);
    public void submitChange();
}
