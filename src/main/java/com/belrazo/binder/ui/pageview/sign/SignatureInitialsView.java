package com.belrazo.binder.ui.pageview.sign;

/**
 * The signature and initials screen: the signer's name, the signature chosen, the end of
 * signing, and the failures.
 */
public interface SignatureInitialsView {
    void setFullName(String fullName);

    void onSignatureSelected(String filePath);

    void onSignatureDone();

    void showFileDeletedDialog(String fileName);

    void showUnknownError();
}
