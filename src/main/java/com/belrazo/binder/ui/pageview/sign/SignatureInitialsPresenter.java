package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Prepares the signer's signature and initials for a signature file: the stored ones first, then
 * the initials typed.
 */
public interface SignatureInitialsPresenter extends Presenter<SignatureInitialsView, SignatureFile> {
    void setBinderObject(Board board);

    /**
     * The signer's initials as stored, else made of their name.
     */
    String getInitials();

    /**
     * Looks up the signer's stored signature; the view hears it through onSignatureSelected.
     */
    void getSignaturePath();

    /**
     * Initials drawn on the initials pad: signWithInitials keeps them instead of rendering the
     * typed ones.
     */
    void setDrawnInitials(String path);

    /**
     * Renders the initials (unless drawn ones were given), keeps them (on this device only for an
     * anonymous signer) and ends the signing step.
     */
    void signWithInitials(String initials, boolean anonymous);
}
