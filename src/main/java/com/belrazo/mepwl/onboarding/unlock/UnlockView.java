/*
 * View callbacks for the unlock screen: shows the org id and reports unlock resets, busy state and
 * messages.
 */
package com.belrazo.mepwl.onboarding.unlock;

import com.belrazo.mepwl.login.AddAccountView;

public interface UnlockView extends AddAccountView {
    void showOrgId(String orgId);

    void onUnlockReset();

    void onUnlockStateChanged(boolean busy, boolean cancelable);

    void onUnlockMessage(String message);
}
