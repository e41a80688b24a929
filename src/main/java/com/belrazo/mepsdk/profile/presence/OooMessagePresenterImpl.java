/*
 * Edits one out-of-office message template. On construction it loads the template list from
 * PresenceManager and finds the position of the given message. saveMessage replaces that entry or
 * appends a new one, then saves the whole list. The view shows progress while saving and is closed
 * on success.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.PresenceManager.PresenceTemplate;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Implementation of <code>OooMessagePresenter</code>.
 */

class OooMessagePresenterImpl implements OooMessagePresenter {

    private static final String logTag = "OooMessagePresenterImpl";
    private OooMessageView view;

    private PresenceManager customStore;
    private final List<PresenceTemplate> messages;
    /**
     * -1 means the message is new; it stays -1 for a null or empty message, or one with no
     * matching template.
     */
    private int selectedIndex = -1;

    /**
     * On error only the progress indicator is hidden, so the view stays open for another try.
     */
    private final ResultCallback<Void> callback = new ResultCallback<Void>() {
        @Override
        public void onCompleted(Void result) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int error, String msg) {
            Log.d(logTag, "update customized ooo messages failed, code={}, msg={}", error, msg);
            if (view != null) {
                view.hideProgress();
            }
        }
    };

    OooMessagePresenterImpl(OooMessage message) {
        customStore = CoreSdk.getInstance().getPresenceManager();
        messages = customStore.getTemplates();
        if (message == null) {
            return;
        }
        if (message.isEmpty()) {
            return;
        }
        int i = 0;
        for (PresenceTemplate target : messages) {
            if (message.matches(target)) {
                selectedIndex = i;
                break;
            }
            i++;
        }
    }

    @Override
    public void initialize(Void data) {

    }

    @Override
    public void attachView(OooMessageView view) {
        this.view = view;
    }

    @Override
    public void saveMessage(int id, String title, String message) {
        PresenceTemplate presenceData = new PresenceTemplate(id, title, message);
        // After the first append the index points at the new entry, so saving again replaces it
        // instead of appending a second copy.
        if (selectedIndex < 0) {
            messages.add(presenceData);
            selectedIndex = messages.size() - 1;
        } else {
            messages.remove(selectedIndex);
            messages.add(selectedIndex, presenceData);
        }

        if (view != null) {
            view.showProgress();
        }
        Log.d(logTag, "update customized ooo messages...");
        customStore.saveTemplates(messages, callback);
    }

    @Override
    public void detachView() {
        // Both detachView and cleanup drop the view, so a save that finishes later does nothing to
        // the UI beyond logging an error.
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

}
