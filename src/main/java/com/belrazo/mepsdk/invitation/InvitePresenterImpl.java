/*
 * Invite presenter whose every callback is empty; initialize only forwards to init, so calling
 * either has no effect.
 */
package com.belrazo.mepsdk.invitation;

public class InvitePresenterImpl implements InvitePresenter {

    @Override
    public void attachView(InviteView view) {

    }

    @Override
    public void init(Void data) {

    }

    public void initialize(Void data) {
        init(data);
    }

    @Override
    public void detachView() {

    }

    @Override
    public void cleanup() {

    }
}
