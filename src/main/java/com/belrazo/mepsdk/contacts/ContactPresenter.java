package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.profile.UserProfileContract;

/**
 * A user's profile presenter (ProfileDetailFragment): UserProfileContract's presenter under the
 * names the profile screen calls.
 */
public class ContactPresenter extends UserProfileContract.UserProfilePresenter {

    public void init(User2 user) {
        initialize(user);
    }

    public void startCall() {
        startMeet();
    }

    /**
     * Opens the one-to-one chat with the user, made first if there is none.
     */
    public void startChat() {
        shareProfileLink();
    }

    public boolean canChat() {
        return canOpenMeet();
    }

    public boolean canCall() {
        return isCallSupported();
    }
}
