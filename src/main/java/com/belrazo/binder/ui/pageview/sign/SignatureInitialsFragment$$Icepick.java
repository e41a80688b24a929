/*
 * Saves mLastFontId into a Bundle and restores it from one, under a key prefixed with this class's
 * name, so the chosen font survives fragment recreation. Restore does nothing when the bundle is
 * null.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import icepick.Injector;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mLastFontId = H.getInt(state, "mLastFontId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastFontId", target.mLastFontId);
  }
}
