/*
 * Drives the out-of-office screen for one user through PresenceManager and a PresenceInteractor.
 * attachView registers for template changes and queries the user's presence once. detachView
 * unregisters and drops the view, and the callbacks check that a view is still attached before
 * touching it. getMessages builds the list the screen shows, and deleteMessage removes one
 * template and saves the rest. saveSettings and disableOoo both schedule a status through the
 * interactor and share one callback that closes the view on success.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The out-of-office editor of the signed-in user: shows their presence, lists the predefined and
 * saved (status 400 templates) messages, schedules or ends the out-of-office period.
 */
public class PresenceOooPresenterImpl implements PresenceOooPresenter {
    private static final String TAG = "PresenceOooPresenter";

    private final OrgMember user;
    private final PresenceManager presenceManager;
    private final PresenceInteractor presenceInteractor;
    private PresenceOooView view;

    /**
     * Any template change asks the attached view to reload its messages.
     */
    private final PresenceManager.TemplatesListener templatesListener = new PresenceManager.TemplatesListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> templates) {
            if (view != null) {
                view.updateMessages();
            }
        }
    };

    /**
     * Shared by saveSettings and disableOoo. On error it logs and leaves the view open with the
     * error code.
     */
    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onCompleted(Void result) {
            if (view != null) {
                view.hideProgress();
                view.close();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.w(TAG, "save out of office failed, code={}, msg={}", errorCode, errorMessage);
            if (view != null) {
                view.hideProgress();
                view.showError(errorCode);
            }
        }
    };

    public PresenceOooPresenterImpl(OrgMember user) {
        this.user = user;
        presenceManager = CoreSdk.getInstance().getPresenceManager();
        presenceInteractor = new PresenceInteractorImpl(SessionManager.getApiClient());
    }

    /**
     * Nothing to set up; the work happens in the constructor and attachView.
     */
    @Override
    public void initialize(Void data) {
    }

    @Override
    public void attachView(PresenceOooView view) {
        this.view = view;
        presenceManager.addTemplatesListener(templatesListener);
        presenceManager.queryStatus(user, new ResultCallback<PresenceInteractor.PresenceData>() {
            @Override
            public void onCompleted(PresenceInteractor.PresenceData presence) {
                // Reads the field, not the parameter, so a result that arrives after detachView is
                // dropped.
                if (PresenceOooPresenterImpl.this.view != null) {
                    PresenceOooPresenterImpl.this.view.showPresenceInfo2(presence);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "query presence failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void detachView() {
        presenceManager.removeTemplatesListener(templatesListener);
        view = null;
    }

    @Override
    public void cleanup() {
        // Also releases the interactor, which detachView alone leaves in place.
        detachView();
        presenceInteractor.cleanup();
    }

    /**
     * A predefined message is sent by its index (its text is the app's), any other by its text.
     */
    @Override
    public void saveSettings(long startTime, long endTime, OooMessage message) {
        if (view != null) {
            view.showProgress();
        }
        // With no message, -1 and a null text are sent. For predefined message 1 the call carries
        // index 1 and that message's text; a saved message carries -1 and its text.
        int index = message == null ? -1 : message.index;
        presenceInteractor.scheduleStatus(startTime, endTime, index, message == null ? null : message.text, saveCallback);
    }

    @Override
    public List<OooMessage> getMessages() {
        // Predefined messages come first, with index 0, 1 and a null id. Then come the templates
        // whose isInvalid is true, with index -1, which MessageAdapter treats as editable. E.g.
        // two such templates give four entries.
        List<OooMessage> messages = new ArrayList<>();
        for (int i = 0; i < OooMessage.getPredefinedCount(); i++) {
            OooMessage message = new OooMessage(null, OooMessage.getMessage(i));
            message.index = i;
            messages.add(message);
        }
        for (PresenceManager.PresenceTemplate template : presenceManager.getTemplates()) {
            if (template.isInvalid()) {
                messages.add(OooMessage.fromTemplate(template));
            }
        }
        return messages;
    }

    @Override
    public void deleteMessage(OooMessage message) {
        List<PresenceManager.PresenceTemplate> templates = presenceManager.getTemplates();
        // Removes only the first template whose title and text match, with a null description
        // compared as empty. When none matches, the list is saved unchanged.
        for (Iterator<PresenceManager.PresenceTemplate> it = templates.iterator(); it.hasNext(); ) {
            if (message.matches(it.next())) {
                it.remove();
                break;
            }
        }
        // The whole remaining list is saved back, not only the removed entry.
        presenceManager.saveTemplates(templates, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.updateMessages();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showError(errorCode);
                }
            }
        });
    }

    /**
     * Ends the out-of-office period: no start, no end.
     */
    @Override
    public void disableOoo() {
        if (view != null) {
            view.showProgress();
        }
        // Sends index -1 and a null text, the same as for a missing message.
        presenceInteractor.scheduleStatus(0L, 0L, -1, null, saveCallback);
    }
}
