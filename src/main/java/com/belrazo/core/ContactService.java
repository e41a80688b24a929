package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.isdk.ApiClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The signed-in user's contacts: the org's members (paged, OrgMemberCache), the user's relations
 * (external contacts, RelationSync) and the collaborators the user worked with (ContactSync, the
 * suggested users).
 */
public final class ContactService {

    /**
     * Selects the users a caller wants.
     */
    public interface Filter {
        boolean accept(User2 user);
    }

    /**
     * A page of users; hasNext and nextStartSequence tell where the next page starts.
     */
    public interface PageCallback {
        void onPageLoaded(List<User2> users, boolean hasNext, long nextStartSequence);

        void onError(int errorCode, String message);
    }

    private final OrgMemberCache members;
    private final RelationSync relations;
    private final ContactSync collaborators;
    private final Collection<CollectionListener<User2>> userListeners = new CopyOnWriteArraySet<>();
    private final CollectionListener<SimpleUser> collaboratorListener = new CollectionListener<SimpleUser>() {
        @Override
        public void onAdded(Collection<SimpleUser> added) {
            for (CollectionListener<User2> l : userListeners) {
                l.onAdded(new ArrayList<User2>(added));
            }
        }

        @Override
        public void onUpdated(Collection<SimpleUser> updated) {
            for (CollectionListener<User2> l : userListeners) {
                l.onUpdated(new ArrayList<User2>(updated));
            }
        }

        @Override
        public void onDeleted(Collection<SimpleUser> deleted) {
            for (CollectionListener<User2> l : userListeners) {
                l.onDeleted(new ArrayList<User2>(deleted));
            }
        }
    };

    ContactService(ApiClient client, RelationSync relations) {
        this.relations = relations;
        this.members = new OrgMemberCache(client, relations);
        this.collaborators = new ContactSync(client);
        collaborators.addCollectionListener(collaboratorListener);
        collaborators.start();
    }

    void release() {
        members.release();
        collaborators.removeCollectionListener(collaboratorListener);
        collaborators.reset();
        userListeners.clear();
    }

    /**
     * The org members held already, answered at once.
     */
    public void retrieveCache(Filter filter, PageCallback callback) {
        members.getCachedMembers(filter, callback);
    }

    /**
     * A start of 0 reloads the members from the first page; else the page after that sequence.
     */
    public void loadPage(Filter filter, long startSequence, PageCallback callback) {
        members.loadPage(filter, startSequence, callback);
    }

    /**
     * The org members whose name, e-mail or phone matches the keyword, a page from startSequence.
     */
    public void search(String keyword, Filter filter, long startSequence, PageCallback callback) {
        members.search2(keyword, filter, startSequence, callback);
    }

    public void queryUsersByIds(List<String> userIds, ResultCallback<List<OrgUser>> callback) {
        members.searchByIds(userIds, callback);
    }

    /**
     * The users the signed-in user collaborates with.
     */
    public List<User2> getSuggestedUsers() {
        return new ArrayList<User2>(collaborators.getEntities());
    }

    public List<User2> searchCollaborators(String keyword) {
        return matching(getSuggestedUsers(), keyword);
    }

    public List<UserRelation> getRelations() {
        return relations.getEntities();
    }

    public List<UserRelation> searchRelations(String keyword) {
        return matching(relations.getEntities(), keyword);
    }

    /**
     * Users whose name or e-mail contains the keyword, ignoring case; an empty keyword keeps all.
     */
    private static <T extends User2> List<T> matching(List<T> users, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return users;
        }
        String key = keyword.toLowerCase(Locale.ENGLISH);
        List<T> result = new ArrayList<>();
        for (T user : users) {
            String name = user.getName();
            String email = user.getEmail();
            if ((name != null && name.toLowerCase(Locale.ENGLISH).contains(key))
                    || (email != null && email.toLowerCase(Locale.ENGLISH).contains(key))) {
                result.add(user);
            }
        }
        return result;
    }

    public void addUserListener(CollectionListener<User2> listener) {
        userListeners.add(listener);
    }

    public void removeUserListener(CollectionListener<User2> listener) {
        userListeners.remove(listener);
    }

    public void addRelationListener(CollectionListener<UserRelation> listener) {
        relations.addCollectionListener(listener);
    }

    public void removeRelationListener(CollectionListener<UserRelation> listener) {
        relations.removeCollectionListener(listener);
    }
}
