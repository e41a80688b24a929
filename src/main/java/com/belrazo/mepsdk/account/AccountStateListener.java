/*
 * Declares the single callback used to request showing the edit-account fragment.
 */
package com.belrazo.mepsdk.account;

public interface AccountStateListener {
    void showEditAccountFragment();
}
