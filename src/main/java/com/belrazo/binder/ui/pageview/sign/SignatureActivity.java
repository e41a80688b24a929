package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the signature pad (SignatureFragment), where a signature is drawn or typed in a font.
 */
public class SignatureActivity extends MXStackActivity {
}
