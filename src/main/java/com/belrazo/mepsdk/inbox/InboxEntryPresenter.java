/*
 * Feeds the inbox entry view two lists, contacts that own no active chat and pending chats, and
 * handles invitation resends. initialize must run before attachView, because attachView registers
 * on the relation store that initialize fetches. attachView then does a full refresh that includes
 * pending chats. Later changes, from the relation store listener or the board listener callbacks,
 * refresh only the contacts; board updates and additions are filtered and passed to the view as
 * pending removals and additions. After cleanup, resend and resolveContact return early because
 * the interactor is gone.
 */
package com.belrazo.mepsdk.inbox;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.util.LocalBoardUtils;
import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.core.mvp.Presenter;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.RelationInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.RelationStore;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MEPClientDelegate;
import com.belrazo.mepsdk.ClientDelegate.ChatSequenceListener;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InboxEntryPresenter implements Presenter<InboxEntryView, Void>, BinderInteractor2.BinderListener {
    private InboxEntryView view;
    private RelationStore relationCache;
    private RelationInteractorImpl relationInteractor;
    private BoardRelationCache boardRelationCache;

    /**
     * Every relation change, whatever its collection, triggers a contacts-only refresh that does
     * not reload pending chats.
     */
    private final CollectionListener<UserRelation> relationListener = new CollectionListener<UserRelation>() {
        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            refresh(false);
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            refresh(false);
        }

        @Override
        public void onAdded(Collection<UserRelation> collection) {
            refresh(false);
        }
    };

    /**
     * Removes in place each chat that ConversationUtils does not class as a wechat chat, then
     * returns the same list; null is returned unchanged.
     */
    private List<UserBinder> retainWechatChats(List<UserBinder> resultList) {
        if (resultList != null) {
            // Filter non-wechat chat
            Iterator iterator = resultList.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = (UserBinder) iterator.next();
                if (!ConversationUtils.isWechatChat(binder)) {
                    iterator.remove();
                    continue;
                }
            }
        }

        return resultList;
    }

    /**
     * Pending chats are the wechat chats that are not inactive, sorted newest invite first by
     * pendingComparator. The result is empty when the cache or its board collection is null.
     * Non-matching boards are removed through the iterator of the collection getAllBoards returns,
     * before the rest are copied into result.
     */
    private List<UserBinder> collectPending() {
        List<UserBinder> result = new ArrayList<>();
        if (boardRelationCache != null) {
            Collection<UserBinder> boards = boardRelationCache.getAllBoards();
            if (boards != null) {
                // Filter non-pending chat
                Iterator iterator = boards.iterator();
                while (iterator.hasNext()) {
                    UserBinder binder = (UserBinder) iterator.next();
                    if (!ConversationUtils.isWechatChat(binder) || binder.isInactive()) {
                        iterator.remove();
                    }
                }

                result.addAll(boards);
                Collections.sort(result, this.pendingComparator);
            }
        }

        return result;
    }

    /**
     * Orders by the owner's invite time, descending: invite times 100 and 200 put the 200 chat
     * first. Chats without an owner member sort after those with one.
     */
    Comparator<UserBinder> pendingComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            Member owner1 = BoardRelationCache.findOwnerMemberOfBoard(o1);
            Member owner2 = BoardRelationCache.findOwnerMemberOfBoard(o2);
            if (owner1 == null || owner2 == null) {
                // Two chats without an owner compare equal; otherwise the chat lacking an owner
                // returns 1 and sorts later.
                return owner1 == owner2 ? 0 : (owner1 == null ? 1 : -1);
            }

            return owner1.getInviteTime() < owner2.getInviteTime() ? 1
                    : (owner1.getInviteTime() > owner2.getInviteTime() ? -1 : 0);
        }
    };

    /**
     * Keeps, in place, only chats that have a relation in the board cache and are not wechat
     * chats. When chats is non-null, boardRelationCache must be set.
     */
    private List<UserBinder> filterPending(List<UserBinder> chats) {
        if (chats != null) {
            Iterator iterator = chats.iterator();
            while (iterator.hasNext()) {
                UserBinder chat = (UserBinder) iterator.next();
                if (boardRelationCache.getRelationForBoard(chat) == null
                        || ConversationUtils.isWechatChat(chat)) {
                    iterator.remove();
                }
            }
        }

        return chats;
    }

    /**
     * Orders contacts by creation time, newest first: created times 5 and 9 put the contact
     * created at 9 first.
     */
    Comparator<UserRelation> contactComparator = new Comparator<UserRelation>() {
        @Override
        public int compare(UserRelation o1, UserRelation o2) {
            return o1.getCreatedTime() < o2.getCreatedTime() ? 1
                    : (o1.getCreatedTime() > o2.getCreatedTime() ? -1 : 0);
        }
    };

    /**
     * Builds the contact list only when the group has contacts enabled; otherwise an empty list is
     * shown, which clears the view's contacts. loadPending also replaces the view's pending chat
     * list.
     */
    private void refresh(boolean loadPending) {
        List<UserRelation> contactList = new ArrayList<>();
        if (CoreSdk.getInstance().getGroupManager().getGroup().isContactsEnabled()) {
            // Start from all contacts that are not hidden
            contactList = relationCache.getRelations();
            Iterator iterator = contactList.iterator();
            while (iterator.hasNext()) {
                UserRelation contact = (UserRelation) iterator.next();
                if (!contact.isHidden()) {
                    continue;
                }

                iterator.remove();
            }

            // Drop contacts that already own an active chat
            Collection<UserBinder> chats = boardRelationCache.getAllBoards();
            for (UserBinder chat : chats) {
                if (chat.isInactive()) {
                    continue;
                }

                User2 owner = BoardRelationCache.findOwnerMemberOfBoard(chat);
                if (owner == null) {
                    continue;
                }

                iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    User2 contact = (User2) iterator.next();
                    if (owner.getUserId().equals(contact.getUserId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        Collections.sort(contactList, this.contactComparator);
        if (view != null) {
            view.showContacts(contactList);
            if (loadPending) {
                List<UserBinder> binderList = collectPending();
                view.showPendingChats(binderList);
            }
        }
    }

    private User2 resolveContact(UserBinder chat) {
        if (relationInteractor == null || chat == null) {
            return null;
        }

        // Social type 0 resolves through the relation stored for the board; other types resolve to
        // the board's owner member.
        if (chat.getSocialType() == 0) {
            return CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(chat);
        } else {
            return BoardRelationCache.findOwnerMemberOfBoard(chat);
        }
    }

    /**
     * Does nothing before initialize or after cleanup. For social type 0, when the current user
     * isSelf or the invitee is missing or has no email, the view is asked to show resend options and nothing is
     * sent.
     */
    public void resend(final UserBinder chat) {
        if (relationInteractor == null) {
            return;
        }

        if (chat.getSocialType() == 0) {
            UserRelation invitee = boardRelationCache.getRelationForBoard(chat);
            if (isSelf() || invitee == null || TextUtils.isEmpty(invitee.getEmail())) {
                if (view != null) {
                    view.showResendOptions(chat);
                }

                return;
            }

            // The invitee is read again from the SDK's board relation cache before the update
            // call. The view gets a result either way, plus the error code on failure.
            invitee = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(chat);
            relationInteractor.updateInvitee(invitee, true, new ResultCallback<String>() {
                @Override
                public void onCompleted(String permaId) {
                    if (view != null) {
                        view.onResendResult(chat, true);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (view != null) {
                        view.onResendResult(chat, false);
                        view.onResendError(i, chat);
                    }
                }
            });
            return;
        }

        // For other social types the invitation goes to the board owner, by user id, email and
        // phone, with the chat's social type. With no owner, failure is reported and the
        // interactor is not called.
        User2 invitee = BoardRelationCache.findOwnerMemberOfBoard(chat);
        if (invitee == null) {
            if (view != null) {
                view.onResendResult(chat, false);
            }

            return;
        }

        relationInteractor.resendSocialInvitation(invitee.getUserId(), invitee.getEmail(), invitee.getPhoneNumber(), chat.getSocialType(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.onResendResult(chat, true);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (view != null) {
                    view.onResendResult(chat, false);
                    view.onResendError(i, chat);
                }
            }
        });
    }

    /**
     * Reads the current user from the session manager, so a session must exist.
     */
    public boolean isSelf() {
        return SessionManager.getInstance().getCurrentUser().isSelf();
    }

    /**
     * Creates a local board for the relation and sends the new chat id, or the error message, to
     * whichever view is attached when the callback arrives.
     */
    public void fetchInviteLink(UserRelation userRelation) {
        LocalBoardUtils.createLocalBoard2(userRelation, new ResultCallback<String>() {
            @Override
            public void onCompleted(String chatId) {
                if (InboxEntryPresenter.this.view != null) {
                    InboxEntryPresenter.this.view.onLocalBoardCreated(chatId);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (InboxEntryPresenter.this.view != null) {
                    InboxEntryPresenter.this.view.showError(errorMsg);
                }
            }
        });
    }

    /**
     * Generic lifecycle entry that casts to the inbox view type and attaches it.
     */
    public void onViewAttached(BaseView baseView) {
        attachView((InboxEntryView) baseView);
    }

    public void onInitialized(Object o) {
        initialize((Void) o);
    }

    @Override
    public void detachView() {

    }

    /**
     * The view is cleared first, so callbacks from requests still in flight find no view.
     * relationCache is used without a null check, so initialize must have run.
     */
    @Override
    public void cleanup() {
        this.view = null;
        relationCache.removeListener(this.relationListener);
        if (boardRelationCache != null) {
            boardRelationCache.removeBoardListener(this);
            boardRelationCache = null;
        }

        if (relationInteractor != null) {
            relationInteractor.cleanup();
            relationInteractor = null;
        }
    }

    /**
     * Registers as a board listener and creates the interactor. The view is not touched, so no
     * refresh happens until attachView.
     */
    public void initialize(Void aVoid) {
        relationCache = CoreSdk.getInstance().getRelationStore();

        boardRelationCache = CoreSdk.getInstance().getBoardRelationCache();
        boardRelationCache.addBoardListener(this);

        relationInteractor = new RelationInteractorImpl();
        relationInteractor.addListener(SessionManager.getApiClient(), null);
    }

    /**
     * Needs initialize first, because relationCache is set there. The relation listener is added
     * again on every call.
     */
    public void attachView(InboxEntryView view) {
        this.view = view;
        this.relationCache.addListener(this.relationListener);

        refresh(true);
    }

    /**
     * Passes a resend click to the app's resend-invitation listener, with the chat and the
     * sequence of its contact. It returns true only when that listener is set, the chat is
     * non-null and a contact resolves; otherwise it returns false and does nothing. After cleanup,
     * resolveContact yields null, so this returns false.
     */
    public boolean notifyResend(UserBinder chat) {
        MEPClientDelegate delegate = (MEPClientDelegate) MEPClient.getClientDelegate();
        ChatSequenceListener callback = delegate.getResendInvitationListener();
        if (callback != null && chat != null) {
            User2 contact = resolveContact(chat);
            if (contact != null) {
                ChatImpl chatImpl = new ChatImpl(chat);
                Log.i("InboxEntryPresenter", "click resend button: notify callback, chat={}, relationID={}", chatImpl, contact.getSequence());
                callback.onChatSequence(new MEPChat(chatImpl), contact.getSequence());
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBindersUpdated(List<UserBinder> itemList) {
        // refresh the whole list of contact and chat
        refresh(false);

        if (view != null) {
            // filterPending edits itemList in place, so the view receives as removals only the
            // chats that passed it.
            filterPending(itemList);
            view.onPendingChatsRemoved(itemList);
        }
    }

    @Override
    public void onBindersAdded(List<UserBinder> itemList) {
        refresh(false);

        if (view != null) {
            // Only the wechat chats in the added batch reach the view as new pending chats.
            retainWechatChats(itemList);
            view.onPendingChatsAdded(itemList);
        }
    }

    @Override
    public void onBindersRemoved(List<UserBinder> itemList) {

    }
}
