/*
 * Reads and writes the invitation message as the session tag with key "invitation_message",
 * through the session manager. attachView looks the tag up and immediately shows its value, or an
 * empty string when the tag is missing or empty. saveInvitationMessage looks the tag up again at
 * save time and updates an existing tag only when its value has changed.
 */
package com.belrazo.mepsdk.profile;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.TagEntry;

final class InvitationMessagePresenterImpl implements InvitationMessagePresenter {
    private final BinderSessionInteractor tagInteractor = SessionManager.getInstance();
    private InvitationMessageView view;

    /**
     * Linear scan over the current tags. It returns the first tag with the key, or null when there
     * is none.
     */
    private TagEntry findInvitationMessageTag() {
        for (TagEntry tag: tagInteractor.getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    @Override
    public void attachView(InvitationMessageView view) {
        this.view = view;
        TagEntry tag = findInvitationMessageTag();
        String msg = null;
        if (tag != null) {
            msg = tag.getValue();
        }
        // A missing tag and an empty value both show as "", so the view never receives null.
        this.view.showInvitationMessage(TextUtils.isEmpty(msg) ? "" : msg);
    }

    @Override
    public void initialize(Void callbackContext) {
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }

    @Override
    public void saveInvitationMessage(String message) {
        TagEntry tag = findInvitationMessageTag();
        if (tag == null) {
            tagInteractor.deleteNote("invitation_message", message, null);
        } else {
            // Needs a non-null message. If the message equals the stored value, nothing is sent.
            if (!message.equals(tag.getValue())) {
                tagInteractor.updateTag(tag, message, null);
            }
        }
    }
}
