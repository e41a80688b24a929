/*
 * Links the current user's boards to user relations and passes relation changes on to listeners
 * registered for each relation. The constructor registers relationListener with the RelationSync.
 * Its update and delete callbacks look up the listener sets that subscribeRelation stores in
 * listenersByRelation. A delete notifies those listeners and then drops the whole entry. Board
 * lookups walk the subscribed boards of a SubscriptionTracker built from the TimelineBinderSync.
 * Which party of a board identifies its relation depends on the session user: for an owner it is
 * the first external member, otherwise it is the board's owner or host. clearAll undoes the
 * registration and releases the tracker.
 */
package com.belrazo.core;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Caches boards and provides various access methods.
 */
@SuppressWarnings("WeakerAccess")
public final class BoardRelationCache {
    private static final String TAG = "BoardRelationCache";

    /**
     * Holds the relation list that getRelationById searches, and produces the callbacks that
     * relationListener handles.
     */
    private final RelationSync relations;
    private final SubscriptionTracker boardCache;
    /**
     * Listener sets keyed by relation. A key stays only while it has listeners:
     * unsubscribeRelation drops a set once it is empty, and onDeleted drops the entry outright.
     */
    private final ArrayMap<UserRelation, ArraySet<RelationListener>> listenersByRelation =
            new ArrayMap<>();

    /**
     * Only logs additions. Updates and deletions are forwarded to the listeners subscribed to each
     * affected relation.
     */
    private final CollectionListener<UserRelation> relationListener =
            new CollectionListener<UserRelation>() {
                @Override
                public void onAdded(Collection<UserRelation> created) {
                    Log.d(TAG, "onRelationsCreated, "+ CollectionUtils.join(created));
                }

                @Override
                public void onDeleted(Collection<UserRelation> deleted) {
                    Log.d(TAG, "onRelationsDeleted, "+ CollectionUtils.join(deleted));
                    for (UserRelation relation : deleted) {
                        // The ArrayMap lookup uses UserRelation's equals and hashCode, so the
                        // deleted relation must equal the key passed to subscribeRelation.
                        ArraySet<RelationListener> listeners = listenersByRelation.get(relation);
                        if (listeners == null) {
                            continue;
                        }

                        for (RelationListener listener : listeners) {
                            listener.onDeleted(relation);
                        }

                        // The entry is removed after notifying, so each listener hears onDeleted
                        // once and no set is left for a deleted relation.
                        listenersByRelation.remove(relation);
                    }
                }

                @Override
                public void onUpdated(Collection<UserRelation> updated) {
                    Log.d(TAG, "onRelationsUpdated, "+ CollectionUtils.join(updated));
                    // Unlike deletion, the entry stays, so the same listeners keep receiving later
                    // updates.
                    for (UserRelation relation : updated) {
                        ArraySet<RelationListener> listeners = listenersByRelation.get(relation);
                        if (listeners == null) {
                            continue;
                        }

                        for (RelationListener listener : listeners) {
                            listener.onUpdated(relation);
                        }
                    }
                }
            };

    /**
     * relationListener is registered at once, so relation callbacks can arrive as soon as the
     * cache exists; clearAll removes it again.
     */
    BoardRelationCache(TimelineBinderSync timelineBinderSync, RelationSync relationSync) {
        relations = relationSync;
        boardCache = new SubscriptionTracker(timelineBinderSync);
        relations.addListener(relationListener);
    }

    /**
     * Return the first external member among the active and deleted members of the board.
     */
    public static Member findOwnerMember(Board board) {
        // Deleted members are appended to the active list, so active members are searched first.
        // For example, an external member who was removed is still returned when no active
        // external member exists.
        final List<Member> members = board.getMembers();
        members.addAll(board.getDeletedMembers());
        for (Member member : members) {
            if (member.isExternal())
                return member;
        }
        // Null when neither list holds an external member.
        return null;
    }

    /**
     * Return the first external member among the active and deleted members of the inner board.
     */
    public static Member findOwnerMemberOfBoard(UserBinder board) {
        // Same search as findOwnerMember, applied to the board wrapped by the UserBinder.
        final List<Member> members = board.getInnerBoard().getMembers();
        members.addAll(board.getInnerBoard().getDeletedMembers());

        for (Member member : members) {
            if (member.isExternal())
                return member;
        }
        return null;
    }

    /**
     * Matches by user id and looks only at active members, so a deleted member does not count.
     */
    private static boolean hasMember(Board board, User2 user) {
        for (Member member : board.getMembers()) {
            if (member.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean boardHasMember(UserBinder userBinder, User2 user) {
        for (Member member : userBinder.getInnerBoard().getMembers()) {
            if (member.getUserId().equals(user.getUserId()))
                return true;
        }
        return false;
    }

    /**
     * Test if the user (organization user or external user) is either an owner of this board or
     * is a member of the board.
     *
     * @param board the board to check.
     * @return true if the user is actively involved in the board.
     */
    public static boolean isUserInvolved(Board board) {
        // A board that is not a relation is never counted as involved, whatever its membership.
        if (!board.isRelation()) {
            return false;
        }

        User2 self = SessionManager.getInstance().getCurrentUser();
        // An external user is involved when they are an active member. Anyone else is involved
        // only as owner, so an internal member who is not the owner gets false.
        if (self.isExternal()) {
            return hasMember(board, self);
        } else {
            User2 owner = board.getOwner();
            return owner != null && owner.isMyself();
        }
    }

    /**
     * Test if the user (organization user or external user) is either an owner of this board or
     * is a member of the board.
     *
     * @param board the board to check.
     * @return true if the user is actively involved in the board.
     */
    public static boolean isUserInvolvedInBoard(UserBinder board) {
        // Same test as isUserInvolved, except that an internal user is checked against the host
        // instead of the owner.
        if (!board.isRelation()) {
            return false;
        }

        User2 self = SessionManager.getInstance().getCurrentUser();
        if (self.isExternal()) {
            return boardHasMember(board, self);
        } else {
            User2 owner = board.getHost();
            return owner != null && owner.isMyself();
        }
    }

    /**
     * Clears all local data.
     */
    void clearAll() {
        // Drops the relation listeners, unregisters from the sync, then releases the tracker;
        // after this no relation callbacks reach this instance.
        listenersByRelation.clear();
        relations.removeListener(relationListener);
        boardCache.release();
    }

    public UserBinder getDefaultBoard(UserRelation relation) {
        return getBoardByType(relation, 0); // type 0 is the default board
    }

    public UserBinder getBoardByType(UserRelation relation, int type) {
        // Returns the first match in subscription order, or null when the relation has no active
        // subscribed board of that type.
        for (UserBinder board : getBoardsOf(relation)) {
            if (board.getSocialType() == type) {
                return board;
            }
        }

        return null;
    }

    public Collection<UserBinder> getBoardsOf(UserRelation relation) {
        final List<UserBinder> result = new ArrayList<>();
        // Read once per call, so the whole scan uses one rule. For owners, a board matches on its
        // first external member; for others, it matches on its host. For example, an owner looking
        // up a relation whose user id is U gets every active board whose first external member has
        // id U.
        final boolean isCurrentUserOrg = SessionManager.getInstance().getCurrentUser().isOwner();

        for (UserBinder board : boardCache.getSubscribed()) {
            // Inactive boards are skipped under both rules.
            if (board.isInactive()) {
                continue;
            }

            if (isCurrentUserOrg) {
                User2 member = findOwnerMemberOfBoard(board);
                if (member != null && member.getUserId().equals(relation.getUserId())) {
                    result.add(board);
                }
            } else {
                User2 host = board.getHost();
                if (host != null && host.getUserId().equals(relation.getUserId())) {
                    result.add(board);
                }
            }
        }

        return result;
    }

    public UserRelation getRelationFor(Board board) {
        // Returns null early for boards the user is not involved in, which includes every board
        // that is not a relation.
        if (!isUserInvolved(board)) {
            return null;
        }

        final String userId;
        // Picks the other party: for an owner it is the first external member, otherwise it is the
        // board's owner. A missing party yields null.
        if (SessionManager.getInstance().getCurrentUser().isOwner()) {
            Member ownerMember = findOwnerMember(board);
            userId = ownerMember == null ? null : ownerMember.getUserId();
        } else {
            User2 owner = board.getOwner();
            userId = owner == null ? null : owner.getUserId();
        }

        if (userId == null) {
            return null;
        }

        // The party's user id is the key under which the RelationSync holds the relation.
        return getRelationById(userId);
    }

    /**
     * Same steps as getRelationFor, for a UserBinder, with the host in place of the owner.
     */
    public UserRelation getRelationForBoard(UserBinder board) {
        if (!isUserInvolvedInBoard(board)) {
            return null;
        }

        final String userId;
        if (SessionManager.getInstance().getCurrentUser().isOwner()) {
            Member ownerMember = findOwnerMemberOfBoard(board);
            userId = ownerMember == null ? null : ownerMember.getUserId();
        } else {
            User2 owner = board.getHost();
            userId = owner == null ? null : owner.getUserId();
        }

        if (userId == null) {
            return null;
        }

        return getRelationById(userId);
    }

    public UserRelation getRelationById(String relationId) {
        // Linear scan that returns the first relation whose user id equals the argument, or null
        // if none does.
        for (UserRelation relation : relations.getRelations()) {
            if (relation.getUserId().equals(relationId)) {
                return relation;
            }
        }

        return null;
    }

    public Collection<UserBinder> getAllBoards() {
        // Returns the tracker's collection itself, inactive boards included, whereas getBoardsOf
        // filters them out.
        return boardCache.getSubscribed();
    }

    public void addBoardListener(BinderInteractor2.BinderListener listener) {
        // Board changes come from the tracker, separately from the relation callbacks above.
        boardCache.addListener(listener);
    }

    public void removeBoardListener(BinderInteractor2.BinderListener listener) {
        boardCache.removeListener(listener);
    }

    /**
     * Subscribe to be notified when things happen to a specific relation.
     */
    public void subscribeRelation(UserRelation relation, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}", relation == null ? "null":relation.toString());
        // A null relation is accepted as a key, since ArrayMap permits null keys.
        ArraySet<RelationListener> listeners = listenersByRelation.get(relation);
        if (listeners == null) {
            // The set is created on first use with room for four listeners. ArraySet ignores a
            // listener that is already present, so subscribing twice still gives one notification.
            listeners = new ArraySet<>(4);
            listenersByRelation.put(relation, listeners);
        }

        listeners.add(listener);
    }

    /**
     * Stops notifying listener regarding a specific relation.
     */
    public void unsubscribeRelation(UserRelation relation, RelationListener listener) {
        ArraySet<RelationListener> listeners = listenersByRelation.get(relation);
        if (listeners != null) {
            listeners.remove(listener);
            // Drops the emptied set so the map only holds relations that still have listeners.
            if (listeners.isEmpty()) {
                listenersByRelation.remove(relation);
            }
        }
    }

    /**
     * Called from relationListener: onUpdated for every update, and onDeleted once, after which
     * the subscription no longer exists.
     */
    public interface RelationListener {
        void onUpdated(UserRelation userRelation);

        void onDeleted(UserRelation userRelation);
    }
}
