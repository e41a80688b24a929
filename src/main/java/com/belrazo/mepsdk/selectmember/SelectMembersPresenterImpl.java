/*
 * Supplies the member picker with a name-sorted list of contacts plus the binder's deleted members
 * that are not disabled, then queries presence for the contacts. initialize captures the presence
 * manager, the Board and a new interactor. attachView registers this object as the interactor's
 * state listener and fetches a profile for the binder's object id. The list itself loads when the
 * interactor reports onOnlineChanged. Loading shows progress, and a fetch error or the end of the
 * presence query hides it. The view is null-checked in every callback, so results that arrive
 * after detachView are dropped.
 */
package com.belrazo.mepsdk.selectmember;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the contacts and the binder's active members and queries their presence.
 */
public class SelectMembersPresenterImpl implements SelectMembersPresenter, BoardInteractor3.StateListener {

    private final static String TAG = "SelectMembersPresenterImpl";
    private SelectMembersView view;
    private BoardInteractor3 interactor;
    private PresenceManager model;
    private Board binderObject;

    /**
     * Orders members by contact display name with String.compareTo, which is case-sensitive: "Zoe"
     * sorts before "adam".
     */
    private final Comparator<Member> nameComparator = new Comparator<Member>() {
        @Override
        public int compare(Member member, Member t1) {
            return ContactNameUtils.getContactDisplayName(member).compareTo(ContactNameUtils.getContactDisplayName(t1));
        }
    };

    @Override
    public void onOnlineChanged(boolean isOnlineVisible) {
        loadMembers();
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onProgress(int status, String message) {
    }

    @Override
    public void onFinished2() {

    }

    @Override
    public void onItemsAdded(List<Member> list) {

    }

    @Override
    public void onItemsRemoved(List<Member> list) {

    }

    @Override
    public void onItemsLoaded(List<Member> list) {

    }

    @Override
    public void onError2(int errorCode, String errorMsg) {

    }

    @Override
    public void onWarning(int errorCode, String message) {

    }

    @Override
    public void onMemberUpdated(Member member, long mask) {

    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry memberEntry) {

    }

    @Override
    public void detachView() {
        // Callbacks still in flight check view and skip all UI work once it is null.
        view = null;
    }

    @Override
    public void onCleared() {

    }

    @Override
    public void initialize(Board entity) {
        model = CoreSdk.getInstance().getPresenceManager();
        this.binderObject = entity;
        interactor = createInteractor();
    }


    @Override
    public void cleanup() {
        // Releases the interactor; after this, loadMembers does nothing.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    BoardInteractor3 createInteractor() {
        return new FileInteractor2();
    }

    @Override
    public void attachView(SelectMembersView view) {
        this.view = view;
        // Without both an interactor and a binder, nothing is registered or fetched, so the list
        // is never loaded.
        if (this.interactor != null && binderObject != null) {
            this.interactor.registerStateListener(this);
            this.interactor.fetchUserProfile(binderObject.getObjectId(), null);
        }
    }

    private void queryPresence(List<Member> members) {
        model.queryStatuses(members, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.notifyListChanged();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    private void loadMembers() {
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.fetchContacts(true, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> totalContacts) {
                    // Builds a fresh list from all fetched contacts plus the deleted members that
                    // are not disabled, and sorts them together by name.
                    List<Member> members = new ArrayList<>();
                    List<Member> deletedMembers = binderObject.getDeletedMembers();
                    members.addAll(totalContacts);
                    for (Iterator<Member> iterator = deletedMembers.iterator(); iterator.hasNext();) {
                        final User2 contactInfo = iterator.next();
                        if (!contactInfo.isDisabled()) {
                            // The loop variable is typed User2, so the element is cast back to
                            // Member to add it.
                            members.add((Member) contactInfo);
                        }
                    }
                    Collections.sort(members, nameComparator);

                    if (view != null) {
                        view.setListItems(members);
                    }

                    // Presence is queried only for the fetched contacts, not for the added deleted
                    // members. Progress stays visible until that query completes or fails.
                    queryPresence(totalContacts);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }
}
