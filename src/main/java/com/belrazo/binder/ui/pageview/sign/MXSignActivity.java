package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Hosts the signature and initials screen (SignatureInitialsFragment) of a signer, as a stack host
 * given the fragment and its arguments.
 */
public class MXSignActivity extends MXStackActivity {
}
