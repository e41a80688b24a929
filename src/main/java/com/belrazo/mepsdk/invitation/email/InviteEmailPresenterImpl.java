/*
 * Keeps the invite screen's state: the trimmed typed address and two parallel lists, rows and
 * their checked flags, which addRow grows together. getTargets merges the checked rows with the
 * typed address when that address is valid and new. This set decides both whether Send is enabled
 * and what sendInvites posts. sendInvites makes one interactor call per target and counts the
 * replies in pending. The last reply hides progress and, if none failed, tells the view the
 * invites went out. Each view call is skipped while no view is attached.
 */
package com.belrazo.mepsdk.invitation.email;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.InviteInteractor;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.TagEntry;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites by email: the typed address and the checked rows (addresses added before) each get an
 * invitation, as an internal user of the org (initialize(true)) or as the user's client (a
 * relation). A client receives the user's invitation message.
 */
public class InviteEmailPresenterImpl implements InviteEmailPresenter {
    private static final String TAG = "InviteEmailPresenter";

    private final InviteInteractor interactor = new RelationInteractorImpl();
    private InviteEmailView view;
    private boolean internal;
    private boolean privateMeeting;
    private String email = "";
    private final List<String> rows = new ArrayList<>();
    private final List<Boolean> checked = new ArrayList<>();
    private int pending;
    private boolean failed;

    public InviteEmailPresenterImpl(boolean privateMeeting) {
        this.privateMeeting = privateMeeting;
    }

    @Override
    public void initialize(Boolean internal) {
        // A null flag counts as not internal. The interactor gets its listener with the session's
        // API client before any invite is sent.
        this.internal = internal != null && internal;
        interactor.addListener(SessionManager.getApiClient(), null);
    }

    @Override
    public void attachView(InviteEmailView view) {
        this.view = view;
        // The view learns the Send state as soon as it attaches, since edits made before then had
        // no view to update.
        updateSend();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        interactor.cleanup();
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email.trim();
        updateSend();
    }

    /**
     * The typed address becomes a checked row; returns its position, or -1 when it is not valid or
     * already a row.
     */
    public int addRow() {
        // rows.contains compares the trimmed strings exactly, so addresses that differ only in
        // letter case become separate rows.
        if (!isEmailValid() || rows.contains(email)) {
            return -1;
        }
        // rows and checked are appended together, so index i in both lists refers to one address.
        // The first row returns 0.
        rows.add(email);
        checked.add(true);
        updateSend();
        return rows.size() - 1;
    }

    public List<String> getRows() {
        return rows;
    }

    public void toggleRow(int position) {
        // The stored flag is flipped first, so the view and the Send state both read the new
        // value.
        checked.set(position, !checked.get(position));
        if (view != null) {
            view.setRowChecked(position, checked.get(position));
        }
        updateSend();
    }

    private void updateSend() {
        if (view != null) {
            view.setSendEnabled(!isSelectionEmpty());
        }
    }

    private List<String> getTargets() {
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (checked.get(i)) {
                targets.add(rows.get(i));
            }
        }
        if (isEmailValid() && !targets.contains(email)) {
            targets.add(email);
        }
        return targets;
    }

    @Override
    public void sendInvites() {
        List<String> targets = getTargets();
        if (targets.isEmpty()) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // pending is set to the full count before any call goes out, so a reply arriving during
        // the loop cannot reach zero early.
        pending = targets.size();
        failed = false;
        for (String target : targets) {
            Log.d(TAG, "sendInvites(), email={}, internal={}", target, internal);
            // Internal users get an org invitation through sendInvites. Anyone else gets a client
            // relation through createInvite, and the returned relation is not kept.
            if (internal) {
                interactor.sendInvites(null, null, target, null, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        onSent(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        onSent(errorMessage);
                    }
                });
            } else {
                interactor.createInvite(null, null, target, null, null, new ResultCallback<UserRelation>() {
                    @Override
                    public void onCompleted(UserRelation relation) {
                        onSent(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        onSent(errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Example: with three targets where the second fails, pending goes 2, 1, 0. The error is shown
     * once, at the failure. At zero, progress hides but onInvitesSent is not called, so the screen
     * stays open.
     */
    private void onSent(String error) {
        pending--;
        if (error != null && !failed) {
            failed = true;
            if (view != null) {
                view.showError(error);
            }
        }
        // If no view is attached when the count reaches zero, the final hide and close do not
        // happen.
        if (pending == 0 && view != null) {
            view.hideProgress();
            if (!failed) {
                view.onInvitesSent();
            }
        }
    }

    @Override
    public boolean isEmailValid() {
        return IdUtils.isValidEmail(email);
    }

    @Override
    public void clearSelection() {
        // Unchecks every row, but the typed address still counts, so Send stays enabled while that
        // address is valid.
        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, false);
            if (view != null) {
                view.setRowChecked(i, false);
            }
        }
        updateSend();
    }

    @Override
    public boolean isSelectionEmpty() {
        // Counts the typed address too, so a valid address on its own enables Send.
        return getTargets().isEmpty();
    }

    @Override
    public String getEmail() {
        return email;
    }

    /**
     * What a client receives with the invitation: the user's invitation message (their
     * "invitation_message" tag); internal users get none.
     */
    @Override
    public String getMessage() {
        if (internal) {
            return null;
        }
        // The first tag with that key wins. If there is no such tag, there is no message.
        for (TagEntry tag : SessionManager.getInstance().getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                return tag.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean isPrivateMeeting() {
        return privateMeeting;
    }
}
