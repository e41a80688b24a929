/*
 * Static helpers that turn boards, feeds and chats (UserBinder) into display titles, effective
 * expiry times and meet-state flags for the UI. Titles come from getConversationTitle and
 * getChatTitle, which try a peer lookup (findPeerOf*, getRelationPeer*) and otherwise fall back to
 * buildMemberNames, which orders members with peerComparator. The expiry getters merge the
 * organization expire time from CoreSdk with a per-chat ChatConfig value, and treat -1 as "no
 * limit". Meet predicates compare scheduled times with the current clock, so their answers change
 * as time passes. The contact helpers match Member and ContactInfo lists by email, then phone or
 * team id, then entity id.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.common.framework.R;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CoreSdk;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ConversationUtils {

    private static final String TAG = "ConversationUtils";

    /**
     * Builds a title from up to three member names joined by ", ", falling back to the localized
     * Group_Chat string. A one-member list yields a name only when that member is myself. An empty
     * list goes through the multi-member branch, collects nothing, and ends at the fallback.
     */
    private static String buildMemberNames(List<Member> members) {
        String memberNames = "";
        if (members.size() == 1) {
            Member m = members.get(0);
            if (m != null && m.isMyself()) {
                memberNames = ContactNameUtils.getTeamOrActorName(m);
            }
        } else {
            // Sorts the given list in place, putting primary members first and then ordering by
            // ascending sort order, so the first three names picked are the highest-ranked peers.
            Collections.sort(members, peerComparator);
            int count = 0;
            for (Member m : members) {
                if (m == null) {
                    continue;
                }
                String name = ContactNameUtils.getTeamOrActorName(m);
                // Team members are always named, even when isMyself is true. Other members are
                // named only when they are not myself. Skipped members do not advance the count.
                if (m.isTeam() || !m.isMyself()) {
                    if (StringUtils.isEmpty(memberNames)) {
                        memberNames = String.format("%s", name);
                    } else {
                        memberNames = String.format("%s, %s", memberNames, name);
                    }
                    count++;
                }
                // Checked after each member, so the loop stops once three names are collected.
                // Example: five peers A to E, already sorted, give "A, B, C".
                if (count >= 3) {
                    break;
                }
            }
        }
        // Reached when nothing was collected. Examples are a single member who is not myself, or a
        // list that holds only nulls or non-team self members.
        if (StringUtils.isEmpty(memberNames)) {
            memberNames = BinderAppManager.getLocalizedString(R.string.Group_Chat);
        }
        return memberNames;
    }

    /**
     * A null feed gives "". The board name is kept unless it fails the StringUtils.isEmpty check, or the board
     * is a conversation with a default name or at most two members. In those cases member names
     * are used instead.
     */
    public static String getTodoConversationTitle(Feed fd) {
        if (fd == null) return "";
        String ret = fd.getBoardName();
        // The comparison ignores case, so "CHAT" or "new chat" also counts as a default name.
        boolean isDefaultName = "Conversation".equalsIgnoreCase(ret) || "Chat".equalsIgnoreCase(ret)
                || "New Chat".equalsIgnoreCase(ret);
        Board board = fd.getUserboard();
        if (StringUtils.isEmpty(ret)
                || (board.isConversation() && (isDefaultName || board.getMembersCount() <= 2))) {
            // for single conversation call function buildMemberNames
            ret = buildMemberNames(board.getMembers());
        }
        return ret;

    }

    /**
     * Picks a title in one of three ways. If the current user is involved in the board's relation,
     * the peer's name is used. For other conversations, the peer is used, or else the current
     * user. For anything else, the board name is used, replaced by member names when it is empty.
     * A null board gives "". Every non-null board then gets the social-type suffix.
     */
    public static String getConversationTitle(Board b) {
        String ret = "";
        if (b != null) {
            // Private conversations take the first non-self member. Other boards take the relation
            // peer. If no peer is found, the title stays "" and only the suffix can be added.
            if (BoardRelationCache.isUserInvolved(b)) {
                User2 peer = null;
                if (b.isPrivateConversation()) {
                    peer = findPeerOfConversation(b);
                } else {
                    peer = getRelationPeer(b);
                }
                if (peer != null) {
                    ret = ContactNameUtils.getNameOrDefault(peer);
                }
            } else if (b.isConversation()) {
                User2 peer = findPeerOfConversation(b);
                if (peer == null) {
                    // Falling back to the current user means a conversation with no other member
                    // shows your own name.
                    peer = SessionManager.getInstance().getCurrentUser();
                }
                ret = ContactNameUtils.getNameOrDefault(peer);
            } else {
                // Conversations were handled by the previous branch, so here only relation boards
                // get a blank name. Member names then replace the name only when it is empty.
                if (b.isConversation() || b.isRelation()) {
                    ret = "";
                } else {
                    ret = b.getName();
                }
                boolean isDefaultName = "Conversation".equalsIgnoreCase(ret)
                        || "Chat".equalsIgnoreCase(ret) || "New Chat".equalsIgnoreCase(ret);
                if (StringUtils.isEmpty(ret)
                        || (b.isConversation() && (isDefaultName || b.getMembersCount() <= 2))) {
                    // for single conversation call function buildMemberNames
                    ret = buildMemberNames(b.getMembers());
                }
            }
            // The suffix goes after the title. Example: title "Ann" with social type 10 becomes
            // "Ann (" plus the localized social_wechat string plus ")". Types 20 and 30 use the
            // social_line and social_whatsapp strings. Any other type adds nothing.
            if (b.getSocialType() == 10)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_wechat) + ")";
            else if (b.getSocialType() == 30)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_whatsapp) + ")";
            else if (b.getSocialType() == 20)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_line) + ")";
        }
        return ret;
    }

    /**
     * Chat version of getConversationTitle, with three differences. A routing channel returns its
     * linked binder's name. A missing relation peer falls back to the chat host. Member names come
     * from the inner board and are counted with getTotalMembers.
     */
    public static String getChatTitle(UserBinder chat) {
        String ret = "";
        if (chat != null) {
            // A routing channel whose binder is found returns that name at once, without the
            // social suffix. If the binder is not found, the normal title rules apply.
            if (chat.isRoutingChannel()) {  // if this is routing channel.
                BinderItem binderItem = BinderLookup.findBinderById(chat.getRoutingChannel());
                if (binderItem != null) {
                    return binderItem.getName();
                }
            }
            if (BoardRelationCache.isUserInvolvedInBoard(chat)) {
                final User2 peer;
                if (chat.isPrivateConversation()) {
                    peer = findPeerOfChat(chat);
                } else {
                    peer = getRelationPeerOfChat(chat);
                }
                if (peer != null) {
                    ret = ContactNameUtils.getNameOrDefault(peer);
                } else {
                    ret = ContactNameUtils.getNameOrDefault(chat.getHost());
                }
            } else if (chat.isConversation()) {
                final User2 peer = findPeerOfChat(chat);
                ret = ContactNameUtils.getNameOrDefault(peer != null ? peer : SessionManager.getInstance().getCurrentUser());
            } else {
                if (chat.isConversation() || chat.isRelation()) {
                    ret = "";
                } else {
                    ret = chat.getName();
                }
                final boolean isDefaultName = "Conversation".equalsIgnoreCase(ret)
                        || "Chat".equalsIgnoreCase(ret) || "New Chat".equalsIgnoreCase(ret);
                // Member names are built only when an inner board exists. Without one, the chat's
                // own name is kept, even when it is empty.
                if ((StringUtils.isEmpty(ret)
                        || (chat.isConversation() && (isDefaultName || chat.getTotalMembers() <= 2)))
                        && chat.getInnerBoard() != null) {
                    // for single conversation call function buildMemberNames
                    ret = buildMemberNames(chat.getInnerBoard().getMembers());
                }
            }
            if (chat.getSocialType() == 10)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_wechat) + ")";
            else if (chat.getSocialType() == 30)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_whatsapp) + ")";
            else if (chat.getSocialType() == 20)
                ret += " (" + BinderAppManager.getLocalizedString(R.string.social_line) + ")";
        }
        return ret;
    }

    public static String getConversationName(UserBinder chat) {
        // Same result as getChatTitle for every input.
        return getChatTitle(chat);
    }

    /**
     * Effective file-delete expiry, where -1 means unset. If the organization value is -1, the
     * chat value is returned. If the chat value is -1, the organization value is returned.
     * Otherwise the smaller value wins. Example: organization 7200 and chat 3600 give 3600;
     * organization -1 and chat 3600 give 3600. With no config, the organization value is returned,
     * and when both are -1 the result is -1.
     */
    public static long getFileDeleteTime(ChatConfig config) {
        long enterpriseExpireTime = CoreSdk.getInstance().getOrgConfig().getExpireTime();
        if (config != null) {
            long chatExpireTime = config.getFileDeleteExpireTime();
            if (enterpriseExpireTime == -1) {
                return chatExpireTime;
            } else {
                if (chatExpireTime == -1) {
                    return enterpriseExpireTime;
                } else {
                    return Math.min(enterpriseExpireTime, chatExpireTime);
                }
            }
        }
        return enterpriseExpireTime;
    }

    /**
     * Same merge rule as getFileDeleteTime, applied to the chat's delete expire time.
     */
    public static long getDeleteExpireTime(ChatConfig config) {
        long enterpriseExpireTime = CoreSdk.getInstance().getOrgConfig().getExpireTime();
        if (config != null) {
            long chatExpireTime = config.getDeleteExpireTime();
            if (enterpriseExpireTime == -1) {
                return chatExpireTime;
            } else {
                if (chatExpireTime == -1) {
                    return enterpriseExpireTime;
                } else {
                    return Math.min(enterpriseExpireTime, chatExpireTime);
                }
            }
        }
        return enterpriseExpireTime;
    }

    public static long getModifyExpireTime(ChatConfig config) {
        // When the meet feature is off, the result is 0 and the organization config is never read.
        // Otherwise the same merge rule applies to the modify expire time.
        if (!MeetFeatureFlags.isMeetEnabled()) {
            return 0;
        }
        long enterpriseExpireTime = CoreSdk.getInstance().getOrgConfig().getExpireTime();
        if (config != null) {
            long chatExpireTime = config.getModifyExpireTime();
            if (enterpriseExpireTime == -1) {
                return chatExpireTime;
            } else {
                if (chatExpireTime == -1) {
                    return enterpriseExpireTime;
                } else {
                    return Math.min(enterpriseExpireTime, chatExpireTime);
                }
            }
        }

        return enterpriseExpireTime;

    }

    /**
     * Among primary candidates that joined strictly before leaveTime, returns the one with the
     * latest join time. Ties keep the earlier list entry because the comparison is strict.
     * Example: leaveTime 100 and primary joins at 40, 90 and 120 give the member who joined at 90.
     * A null or empty list, or no qualifying member, gives null.
     */
    private static Member findLatestPeer(long leaveTime, List<Member> candidates) {
        Member lastPeer = null;
        if (candidates != null && !candidates.isEmpty()) {
            for (Member m : candidates) {
                if (m.isPrimary() && m.getJoinedTime() < leaveTime) {
                    if (lastPeer == null) {
                        lastPeer = m;
                    } else {
                        if (lastPeer.getJoinedTime() < m.getJoinedTime()) {
                            lastPeer = m;
                        }
                    }
                }
            }
        }
        return lastPeer;
    }

    /**
     * Active boards ask the relation cache for the peer. For inactive boards, a non-internal
     * current user gets the first internal member. An internal current user gets the most recent
     * primary member who joined before the board went inactive, or else the owner. The board must
     * be non-null.
     */
    public static User2 getRelationPeer(Board b) {
        User2 user = null;
        if (!b.isInactive()) {
            user = CoreSdk.getInstance().getBoardRelationCache().getRelationFor(b);
        } else if (!SessionManager.getInstance().getCurrentUser().isInternalUser()) {
            List<Member> members = b.getMembers();
            // Deleted members are appended after the current ones, so a current internal member is
            // found before a deleted one.
            members.addAll(b.getDeletedMembers());
            for (User2 mem : members) {
                if (mem.isInternalUser()) {
                    user = mem;
                    break;
                }
            }
        } else {
            user = findLatestConversationMember(b);
            if (user == null) {
                user = b.getOwner();
            }
        }
        if (user == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", b.getObjectId());
        }
        return user;
    }

    /**
     * Returns the first member who is not myself. Current members are checked before removable
     * ones. Returns null, with a debug log, when every member is myself.
     */
    public static Member findPeerOfConversation(Board conv) {
        Member peer = null;
        List<Member> members = conv.getMembers();
        members.addAll(conv.getRemovableMembers());
        for (Member member : members) {
            if (!member.isMyself()) {
                peer = member;
                break;
            }
        }
        if (peer == null) {
            Log.d(TAG, "Can not find peer from my private conversation(id={})", conv.getObjectId());
        }
        return peer;
    }

    /**
     * Same search as findPeerOfConversation over the chat's inner board, which must be non-null.
     */
    public static Member findPeerOfChat(UserBinder chat) {
        Member peer = null;
        List<Member> members = chat.getInnerBoard().getMembers();
        members.addAll(chat.getInnerBoard().getRemovableMembers());
        for (Member member : members) {
            if (!member.isMyself()) {
                peer = member;
                break;
            }
        }
        if (peer == null) {
            Log.d(TAG, "Can not find peer from my private conversation(id={})", chat.getBoardId());
        }
        return peer;
    }

    /**
     * Chat version of getRelationPeer. It uses the cache's board lookup, the inner board's members
     * and deleted members, and falls back to the chat host instead of the owner.
     */
    public static User2 getRelationPeerOfChat(UserBinder chat) {
        User2 user = null;
        if (!chat.isInactive()) {
            user = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(chat);
        } else if (!SessionManager.getInstance().getCurrentUser().isInternalUser()) {
            List<Member> members = chat.getInnerBoard().getMembers();
            members.addAll(chat.getInnerBoard().getDeletedMembers());
            for (User2 mem : members) {
                if (mem.isInternalUser()) {
                    user = mem;
                    break;
                }
            }
        } else {
            user = findLatestChatMember(chat);
            if (user == null) {
                user = chat.getHost();
            }
        }
        if (user == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", chat.getBoardId());
        }
        return user;
    }

    /**
     * Maps a to-do feed type to a localized action sentence. Types 600 and 601 share the "created"
     * text. Type 0 and any unlisted type give "". The feed must be non-null.
     */
    public static String getFormattedFeedTitle(Feed fd) {
        int feedType = fd.getType();
        String description = "";
        if (feedType == 0)
            return description;
        switch (feedType) {
            case 600:
            case 601:
                description = BinderAppManager.getLocalizedString(R.string.created_this_to_do);
                break;
            case 602:
                description = BinderAppManager.getLocalizedString(R.string.updated_this_to_do);
                break;
            case 603:
                description = BinderAppManager.getLocalizedString(R.string.deleted_this_to_do);
                break;
            case 604: {
                User2 effectedUser = fd.getFirstEffectedUser();
                // The name put into assigned_to comes from the feed's initials. The affected user
                // only decides whether the assigned or the removed text is shown.
                String userName = ContactNameUtils.getFeedInitials(fd);

                if (effectedUser == null || TextUtils.isEmpty(effectedUser.getName())) {
                    description = BinderAppManager
                            .getLocalizedString(R.string.removed_the_assignee);
                } else {
                    description = BinderAppManager.getFormattedString(R.string.assigned_to,
                            userName);
                }
            }
            break;
            case 607: {
                TodoItem2 todo = fd.getTodo();
                if (null != todo) {
                    // A due time of 0 means the date was removed. Any other value is formatted
                    // with AppUtils.formatTimestamp and put into set_due_date. A feed without a
                    // to-do leaves the description "".
                    description = (todo.getDueTime() == 0)
                            ? BinderAppManager.getLocalizedString(R.string.due_date_was_removed)
                            : BinderAppManager.getFormattedString(R.string.set_due_date,
                            AppUtils.formatTimestamp(todo.getDueTime()));
                }
            }
            break;
            case 606:
                // One type covers both attachment directions, so isTodoAttachmentDeleted chooses
                // the text.
                description = fd.isTodoAttachmentDeleted()
                        ? BinderAppManager.getLocalizedString(R.string.deleted_an_attachment)
                        : BinderAppManager.getLocalizedString(R.string.added_an_attachment);
                break;
            case 608:
                description = BinderAppManager.getLocalizedString(R.string.completed_this_to_do);
                break;
            case 609:
                description = BinderAppManager.getLocalizedString(R.string.reopened_this_to_do);
                break;
            default:
                break;
        }
        return description;
    }


    /**
     * Candidates are the restorable members plus the owner, filtered by the board's inactive time.
     * The owner is appended last, so it wins only when it joined strictly later than every other
     * primary candidate. This may add to the list returned by getRestorableMembers.
     */
    public static Member findLatestConversationMember(Board b) {
        List<Member> list = b.getRestorableMembers();
        Member owner = b.getOwner();
        if (owner != null) {
            list.add(owner);
        }
        return findLatestPeer(b.getInactiveTime(), list);
    }

    /**
     * Chat version of findLatestConversationMember. It uses the inner board's restorable members,
     * the host, and the chat's inactive time.
     */
    public static Member findLatestChatMember(UserBinder chat) {
        List<Member> list = chat.getInnerBoard().getRestorableMembers();
        Member owner = chat.getHost();
        if (owner != null) {
            list.add(owner);
        }
        return findLatestPeer(chat.getInactiveTime(), list);
    }

    /**
     * Ended recurring meets use the actual end time. Other chats prefer the scheduled end and use
     * the actual end only when the scheduled end is 0. Example: scheduled end 0 and end 5000 give
     * 5000.
     */
    public static long getChatSortTime(UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getEndTime();
        }
        long time = binder.getScheduledEndTime();
        if (time == 0L) {
            time = binder.getEndTime();
        }
        return time;
    }

    /**
     * Opposite preference to getChatSortTime: the actual end time comes first, and the scheduled
     * end is used only when the end time is 0.
     */
    public static long getChatOrderTime(UserBinder binder) {
        if (binder == null) {
            return 0L;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getEndTime();
        }
        long time = binder.getEndTime();
        if (time == 0L) {
            time = binder.getScheduledEndTime();
        }
        return time;
    }

    /**
     * Prefers the actual start time and falls back to the scheduled start when it is 0. Ended
     * recurring meets always return the actual start.
     */
    public static long getChatLastTime(UserBinder binder) {
        if (binder == null) {
            return 0L;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getStartTime();
        }
        long time = binder.getStartTime();
        if (time == 0L) {
            time = binder.getScheduledStartTime();
        }
        return time;
    }

    /**
     * Prefers the scheduled start time and falls back to the actual start when it is 0. Ended
     * recurring meets return the actual start.
     */
    public static long getChatLastActivity(UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        if (binder.isRecurringMeet() && binder.isMeetEnded()) {
            return binder.getStartTime();
        }
        long time = binder.getScheduledStartTime();
        if (time == 0L) {
            time = binder.getStartTime();
        }
        return time;
    }

    /**
     * Frequency type 1 gives a daily text, with the interval count when it is above 1. Type 2
     * gives a weekly text with the day list, plus the interval when it is above 1. Type 3 gives a
     * monthly text with the day list. Other types, an empty day list, or a null entity give "".
     */
    public static String getRepeatSummary(RepeatEntity repeatEntity) {
        String repeatString = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatString =
                            BinderAppManager.getLocalizedString(R.string.Msg_meet_recurring_daily);
                } else {
                    repeatString =
                            BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_number_days, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                // Turns the collection's bracketed toString into a plain list. Example:
                // "[Mon,Wed]" loses its first and last characters and becomes "Mon, Wed". An empty
                // collection gives "", but the size check below already leaves the result empty in
                // that case.
                String repeatStr = repeatEntity.getSelectDays().toString();
                repeatStr = repeatStr.substring(1, repeatStr.length() - 1);
                repeatStr = repeatStr.replaceAll(",\\s*", ", ");

                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatString = BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_weekly_days, repeatStr);
                        } else {
                            repeatString =
                                    BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days, String.valueOf(repeatEntity.getInterval()), repeatStr);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatString = BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_monthly, repeatStr);
                    }
                }
            }
        }

        return repeatString;
    }

    /**
     * Same rules as getRepeatSummary, using the *_flow string variants.
     */
    public static String getRepeatFlowSummary(RepeatEntity repeatEntity) {
        String repeatString = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                if (repeatEntity.getInterval() <= 1) {
                    repeatString =
                            BinderAppManager.getLocalizedString(R.string.Msg_meet_recurring_daily_flow);
                } else {
                    repeatString =
                            BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_number_days_flow, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                String repeatStr = repeatEntity.getSelectDays().toString();
                repeatStr = repeatStr.substring(1, repeatStr.length() - 1);
                repeatStr = repeatStr.replaceAll(",\\s*", ", ");

                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            repeatString = BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_weekly_days_flow, repeatStr);
                        } else {
                            repeatString =
                                    BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days_flow, String.valueOf(repeatEntity.getInterval()), repeatStr);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatString = BinderAppManager.getFormattedString(R.string.Msg_meet_recurring_monthly_flow, repeatStr);
                    }
                }
            }
        }
        return repeatString;
    }

    /**
     * Only for meets with exactly two members in total. Returns the first inner-board member who
     * is neither myself nor a team, or null.
     */
    public static Member getOtherMember(UserBinder binder) {
        Member other = null;
        if (binder != null && binder.isMeetFlag() && binder.getTotalMembers() == 2) {
            for (Member member : binder.getInnerBoard().getMembers()) {
                if (!member.isMyself() && !member.isTeam()) {
                    other = member;
                    break;
                }
            }
        }
        return other;
    }

    /**
     * Started or future-scheduled chats show getChatLastActivity, which prefers the scheduled
     * start. Others show getChatLastTime, which prefers the actual start. The chat must be
     * non-null.
     */
    public static long getChatDisplayTime(UserBinder chat) {
        if (chat.isStarted() || isScheduledInFuture(chat)) {
            return getChatLastActivity(chat);
        }
        return getChatLastTime(chat);
    }

    /**
     * For meets, the time is the start time once started, or else the creation time. For other
     * chats it is the last activity time, or the inner board's update time when that is 0 or
     * negative.
     */
    public static long getChatCreateTime(UserBinder chat) {
        long time = 0;
        if (chat.isMeetFlag()) {
            if (chat.isStarted()) {
                time = chat.getStartTime();
            } else {
                time = chat.getCreatedTime();
            }
        } else {
            time = chat.getLastActivityTime();
            if (time <= 0) {
                time = chat.getInnerBoard().getUpdatedTime();
            }
        }
        return time;
    }

    /**
     * Two-way match. Every contact must match some member. Every non-removed member that is a team
     * or not myself must match some contact. Example: members {me, A} and contacts {A} give true;
     * contacts {A, B} give false. A null list on either side gives true.
     */
    public static boolean containsAllContacts(List<Member> from, List<ContactInfo> to) {
        if (from == null || to == null) return true;

        for (ContactInfo c : to) {
            if (!containsMember(from, c)) {
                return false;
            }
        }

        for (Member m : from) {
            if (m.isTeam() || !m.isMyself()) {
                if (!m.isRemoved()) {
                    if (!containsContact(to, m)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean isSocialConversation(Board b) {
        if (b == null) return false;
        // True for a social-type board whose status is 10 or 20. The status is computed up to
        // twice, and each computation queries the relation cache.
        return (hasSocialType(b) && (getConversationStatus(b) == 20
                || getConversationStatus(b) == 10));
    }

    public static boolean isSocialChat(UserBinder chat) {
        if (chat == null) return false;
        return (hasSocialTypeChat(chat) && (getChatStatus(chat) == 20
                || getChatStatus(chat) == 10));
    }

    /**
     * True when the board is none of: conversation, relation, acd, sr or subscription. The board
     * must be non-null.
     */
    public static boolean isPlainConversation(Board board) {
        return !board.isConversation() && !board.isRelation() && !board.isAcd() && !board.isSr()
                && !board.isSubscription();
    }

    /**
     * Needs meet status 10. Recurring meets then count at any time. One-off meets count only while
     * their scheduled end lies ahead.
     */
    public static boolean isPendingMeet(UserBinder chat) {
        if (chat != null && chat.getMeetStatus() == 10) {
            if (chat.isRecurring()) {
                return true;
            } else {
                return isScheduledInFuture(chat);
            }
        }
        return false;
    }

    public static boolean isActiveMeet(UserBinder chat) {
        // Unlike isPendingMeet, deleted chats are excluded and recurring meets get no time
        // exemption. An ended recurring meet always fails isScheduledInFuture.
        if (chat != null && !chat.isDeleted() && chat.getMeetStatus() == 10) {
            return isScheduledInFuture(chat);
        }
        return false;
    }

    /**
     * Only hosts qualify, and only for meets that have a scheduled start and are neither started
     * nor ended. A recurring meet also needs its scheduled end to lie ahead.
     */
    public static boolean isUpcomingMeeting(UserBinder chat) {
        if (chat != null && !chat.isDeleted()) {
            if (isTimeUnset(chat)) {
                return false;
            }

            if (chat.isRecurring()) {
                return chat.getScheduledEndTime() > System.currentTimeMillis() && !chat.isMeetStarted() && !chat.isMeetEnded() && chat.isHost();
            } else {
                return !chat.isMeetStarted() && !chat.isMeetEnded() && chat.isHost();
            }
        }
        return false;
    }

    public static boolean isUpcoming(UserBinder meet) {
        // Same result as isUpcomingMeeting.
        return isUpcomingMeeting(meet);
    }

    /**
     * Direct pass-throughs to the UserBinder getters. Each requires a non-null meet.
     */
    public static long getScheduledStartTime(UserBinder meet) {
        return meet.getScheduledStartTime();
    }

    public static long getScheduledEndTime(UserBinder meet) {
        return meet.getScheduledEndTime();
    }

    /**
     * When the meet actually started and ended; 0 while it has not.
     */
    public static long getActualStartTime(UserBinder meet) {
        return meet.getMeetStartTime();
    }

    public static long getActualEndTime(UserBinder meet) {
        return meet.getMeetEndTime();
    }

    public static boolean hasActualTime(UserBinder meet) {
        // Returns whatever hasStarted reports. The actual start and end getters above are not
        // consulted.
        return meet.hasStarted();
    }

    /**
     * An ended recurring meet is never in the future. Otherwise the scheduled end is compared with
     * now, so a scheduled end of 0 (the epoch) gives false.
     */
    public static boolean isScheduledInFuture(UserBinder chat) {
        if (chat == null) return false;
        if (chat.isRecurringMeet() && chat.isMeetEnded()) {
            return false;
        }
        return (new Date(chat.getScheduledEndTime())).compareTo(new Date()) > 0;
    }

    public static boolean isTimeUnset(UserBinder chat) {
        if (chat == null) return false;
        // A scheduled start of 0 means unset. A null chat counts as not unset.
        return chat.getScheduledStartTime() == 0;
    }

    public static boolean isExpired(UserBinder chat) {
        // A scheduled end of 0 never expires. The chat must be non-null.
        long expiredTime = chat.getScheduledEndTime();
        return expiredTime > 0 && System.currentTimeMillis() > expiredTime;
    }

    public static boolean isWechatChat(UserBinder chat) {
        // True only when getChatStatus gives 10. For social chats that means the owner member is
        // neither disabled nor at status 0. For other chats it means relation status 100.
        return getChatStatus(chat) == 10;
    }

    public static boolean hasSocialTypeChat(UserBinder chat) {
        // Social type 0 means none. Any other value counts.
        return chat.getSocialType() != 0;
    }

    public static boolean hasSocialType(Board b) {
        return b.getSocialType() != 0;
    }

    public static boolean isRelationBlocked(Board b) {
        if (b == null) return false;
        // Blocked when the access type is at least 200, the board is active and it is not a social
        // conversation. Example: access type 200 on an active non-social board gives true. A null
        // board gives false.
        return b.getAccessType() >= 200 && !b.isInactive()
                && !isSocialConversation(b);
    }

    public static boolean isChatRelationBlocked(UserBinder chat) {
        if (chat == null) return false;

        // Chat version of isRelationBlocked, with the same three conditions.
        return chat.getAccessType() >= 200 && !chat.isInactive() && !isSocialChat(chat);
    }

    /**
     * Sends a DOWNLOAD_RESOURCE request for the binder with a random request id. The answer
     * arrives asynchronously. On success with a "properties" item, onCompleted receives its
     * "resource" string. On a success without that item, neither callback runs. On a failure,
     * onError receives the error code and message. An empty binder id only logs and returns,
     * without calling the callback.
     */
    public static void downloadBinderResource(String binderId, String sequence,
                                              final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "downloadBinderResource: invalid binder id");
            return;
        }
        Request request = new Request("DOWNLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        try {
            // A null or non-numeric sequence makes Integer.valueOf throw. The error is logged and
            // the request is still sent without a sequence argument.
            request.addArg("sequence", Integer.valueOf(sequence));
        } catch (Exception e) {
            Log.e(TAG, "sequence is non digital");
        }
        Log.d(TAG, "downloadBinderResource: req={}", request);
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(Response rsp, String reqId) {
                Log.d(TAG, "downloadBinderResource: response={}", rsp);
                if (rsp.getType() == Response.ResponseStatus.SUCCESS) {
                    if (rsp.getContent() != null && rsp.getContent().getSubItem("properties") != null) {
                        if (callback != null) {
                            callback.onCompleted(rsp.getContent().getSubItem("properties").getStringValue("resource"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                    }
                }
            }

        });
    }

    /**
     * For each contact, only one key is compared. Email is used when both sides have one.
     * Otherwise phone is used when both have one. Otherwise id is used. So when both emails exist
     * and differ, matching phones or ids are never checked for that pair. Null contacts are
     * skipped, and a null member gives false.
     */
    public static boolean containsContact(List<ContactInfo> from, Member member) {
        if (member == null) return false;
        int size = from.size();
        String email = member.getEmail();
        String mysphone = member.getPhoneNumber();
        if (member.isTeam()) {
            // For a team, its team id is compared against the contact's phone field instead of a
            // phone number.
            mysphone = member.getTeam().getTeamId();
        }
        String myid = member.getId();
        for (int i = 0; i < size; i++) {
            ContactInfo con = from.get(i);
            if (con == null)
                continue;
            String contactEmail = con.getEmail();
            String contactPhone = con.getPhoneNumber();
            String contactId = null;
            // A contact has an id to compare only when its user object is an EntityBase. Otherwise
            // the id tier can never match.
            if (con.getUserObject() instanceof EntityBase) {
                contactId = ((EntityBase) con.getUserObject()).getId();
            }
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(contactEmail)) {
                if (TextUtils.equals(email, contactEmail))
                    return true;
            } else if (!TextUtils.isEmpty(mysphone)
                    && !TextUtils.isEmpty(contactPhone)) {
                if (TextUtils.equals(mysphone, contactPhone))
                    return true;
            } else {
                if (!TextUtils.isEmpty(myid)
                        && !TextUtils.isEmpty(contactId)) {
                    if (TextUtils.equals(myid, contactId))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Reverse of containsContact. It uses the same email, then phone or team id, then id order,
     * with the contact's id taken from an EntityBase user object.
     */
    public static boolean containsMember(List<Member> from, ContactInfo contact) {
        if (contact == null) return false;
        int size = from.size();
        String email = contact.getEmail();
        String mysphone = contact.getPhoneNumber();
        String myid = null;
        if (contact.getUserObject() instanceof EntityBase) {
            myid = ((EntityBase) contact.getUserObject()).getId();
        }
        for (int i = 0; i < size; i++) {
            Member con = from.get(i);
            if (con == null)
                continue;
            String contactEmail = con.getEmail();
            String contactPhone = con.getPhoneNumber();
            if (con.isTeam()) {
                contactPhone = con.getTeam().getTeamId();
            }
            String contactId = con.getId();
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(contactEmail)) {
                if (TextUtils.equals(email, contactEmail))
                    return true;
            } else if (!TextUtils.isEmpty(mysphone)
                    && !TextUtils.isEmpty(contactPhone)) {
                if (TextUtils.equals(mysphone, contactPhone))
                    return true;
            } else if (!TextUtils.isEmpty(myid)
                    && !TextUtils.isEmpty(contactId)) {
                if (TextUtils.equals(myid, contactId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Primary members sort before non-primary ones. Within each group, members are ordered by
     * ascending sort order. Long.compare avoids the overflow a subtraction could cause.
     */
    private static final Comparator<Member> peerComparator = new Comparator<Member>() {

        @Override
        public int compare(Member lhs, Member rhs) {
            if (lhs.isPrimary() && !rhs.isPrimary()) {
                return -1;
            }
            if (!lhs.isPrimary() && rhs.isPrimary()) {
                return 1;
            }
            return Long.compare(lhs.getSortOrder(), rhs.getSortOrder());
        }
    };

    public static void fetchChatById(String id, ResultCallback<UserBinder> callback) {
        // Creates a new interactor on each call. The chat, or an error, arrives through the
        // callback.
        new BinderInteractorImpl().fetchUserBinder(id, callback);
    }

    /**
     * Groups digits by length. Eight characters become 3-3-2, nine become 3-3-3, and ten become
     * 3-4-3. Example: "1234567890" becomes "123 4567 890". Other lengths are returned unchanged,
     * and null or empty gives "".
     */
    public static String formatPhoneNumber(String pn) {
        if (TextUtils.isEmpty(pn)) return "";
        String ret = pn;
        if (pn.length() == 8) {
            ret = String.format("%s %s %s", pn.substring(0, 3), pn.substring(3, 6), pn.substring(6));
        } else if (pn.length() == 9) {
            ret = String.format("%s %s %s", pn.substring(0, 3), pn.substring(3, 6), pn.substring(6));
        } else if (pn.length() == 10) {
            ret = String.format("%s %s %s", pn.substring(0, 3), pn.substring(3, 7), pn.substring(7));
        }
        return ret;
    }

    /**
     * Deleted chats never auto-join, and started ones always do. Otherwise a scheduled, not yet
     * ended meet that starts within 30 minutes (or already should have) qualifies for non-hosts,
     * but only when liveMeetOnly is set or the meet status is not 10. Example: start in 20
     * minutes, non-host, status 10, liveMeetOnly false gives false.
     */
    public static boolean shouldAutoJoin(UserBinder chat, boolean liveMeetOnly) {
        if (chat == null) return false;
        if (chat.isDeleted()) return false;
        if (chat.isStarted()) return true;
        if (chat.isMeetEnded()) return false;
        long start = chat.getScheduledStartTime();
        long end = chat.getScheduledEndTime();
        long now = System.currentTimeMillis();
        // starts within 30 minutes and has not ended yet
        boolean startSoon = chat.isScheduled() && start - now <= 1800000L && end > now;
        if (startSoon) {
            if (chat.isHost()) return false;
            if (liveMeetOnly || chat.getMeetStatus() != 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores the scheduled start. Any meet that is not started, not deleted and not an ended
     * recurring meet qualifies while its scheduled end lies ahead.
     */
    private static boolean isStartingSoon(UserBinder chat) {
        return chat != null && !chat.isMeetStarted() && !chat.isDeleted() && !(chat.isRecurringMeet() && chat.isMeetEnded()) && chat.getScheduledEndTime() > System.currentTimeMillis();
    }

    public static boolean isRunningOrSoon(UserBinder chat) {
        // True when either isLiveMeet or isMeetLive holds.
        return isLiveMeet(chat) || isMeetLive(chat);
    }

    /**
     * Only hosts can qualify, through isStartingSoon. isLiveWithMeet applies the same rule.
     */
    public static boolean isLiveMeet(UserBinder chat) {
        if (chat == null) return false;
        if (chat.isHost()) {
            return isStartingSoon(chat);
        }
        return false;
    }

    /**
     * Hosts use isStartingSoon directly. Non-hosts also need a self board user or self team user
     * in the inner board, and the meet must not be recurring.
     */
    public static boolean isMeetLive(UserBinder chat) {
        if (chat == null) return false;
        if (chat.isHost()) {
            return isStartingSoon(chat);
        }
        if (chat.getInnerBoard().getSelfBoardUser() == null && chat.getInnerBoard().getSelfTeamUser() == null) {
            return false;
        }
        if (chat.isRecurring()) {
            return false;
        }
        return isStartingSoon(chat);
    }

    public static boolean isLiveWithMeet(UserBinder chat) {
        if (chat == null) {
            return false;
        }
        if (chat.isHost()) {
            return isStartingSoon(chat);
        }
        return false;
    }

    /**
     * False when the board has a self member that is primary or blocked. A null board, or one
     * without a self member, gives true.
     */
    public static boolean isNotBlocked(Board board) {
        boolean blockedByMe = false;
        boolean blockedByOther = false;
        if (board != null) {
            Member me = board.getSelfBoardUser();
            blockedByMe = me != null && me.isPrimary();
            blockedByOther = me != null && me.isBlocked();
        }
        return !blockedByMe && !blockedByOther;
    }


    public static boolean isActiveMeetNow(UserBinder chat) {
        // Only a host qualifies, for a chat that is not deleted, not started, and whose scheduled
        // end lies ahead.
        return chat != null && !chat.isDeleted() && chat.isHost() && !chat.isStarted() && isScheduledInFuture(chat);
    }

    public static boolean isSameChat(UserBinder chat1, UserBinder chat2) {
        if (chat2 == null || chat1 == null) {
            return false;
        }
        // The same instance matches at once. Otherwise both the ids and the object ids must be
        // equal. chat1's id must be non-null for the equals call.
        if (chat1 == chat2) {
            return true;
        }

        if (chat1.getId().equals(chat2.getId())) {
            return chat1.getObjectId().equals(chat2.getObjectId());
        }
        return false;
    }

    /**
     * Compares binder ids only when both pass the StringUtils.isEmpty check. Otherwise false.
     */
    public static boolean isSameChatCode(UserBinder chat1, UserBinder chat2) {
        if (chat2 == null || chat1 == null) {
            return false;
        }
        // The same instance matches even when its board id is empty.
        if (chat1 == chat2) {
            return true;
        }

        if (!StringUtils.isEmpty(chat1.getBoardId()) && !StringUtils.isEmpty(chat2.getBoardId())) {
            return chat1.getBoardId().equals(chat2.getBoardId());
        }
        return false;
    }

    /**
     * Returns -1, 0, 10 or 20. For social boards, no relation gives -1 at once. Otherwise the
     * owner member decides: disabled gives 20, status 0 gives 0, anything else gives 10, and a
     * missing owner gives -1 with a warning. For other boards, relation status 200 gives 0, 100
     * gives 10, and anything else, or no relation, gives -1 with a warning.
     */
    public static int getConversationStatus(Board board) {
        int status = -1;

        if (hasSocialType(board)) {
            UserRelation r = CoreSdk.getInstance().getBoardRelationCache().getRelationFor(board);
            if (null == r) {
                return status;
            }
            Member client = BoardRelationCache.findOwnerMember(board);
            if (null == client) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", board.getObjectId());
            } else if (client.isDisabled()) {
                status = 20;
            } else if (client.getStatus() == 0) {
                status = 0;
            } else {
                status = 10;
            }

        } else {
            UserRelation relation = CoreSdk.getInstance().getBoardRelationCache().getRelationFor(board);
            if (null != relation) {
                int s = relation.getRelationStatus();
                if (200 == s) {
                    status = 0;
                } else if (100 == s) {
                    status = 10;
                }
            }
            if (-1 == status) {
                Log.w(TAG, "Get channel[id={}] status failed, relation={}", board.getObjectId(),
                        relation);
            }
        }

        return status;
    }

    /**
     * Chat version of getConversationStatus. It uses the cache's board lookup and
     * findOwnerMemberOfBoard, and returns the same values.
     */
    public static int getChatStatus(UserBinder chat) {
        int status = -1;

        if (hasSocialTypeChat(chat)) {
            UserRelation r = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(chat);
            if (null == r) {
                return status;
            }
            Member client = BoardRelationCache.findOwnerMemberOfBoard(chat);
            if (null == client) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", chat.getBoardId());
            } else if (client.isDisabled()) {
                status = 20;
            } else if (client.getStatus() == 0) {
                status = 0;
            } else {
                status = 10;
            }

        } else {
            UserRelation relation = CoreSdk.getInstance().getBoardRelationCache().getRelationForBoard(chat);
            if (null != relation) {
                int s = relation.getRelationStatus();
                if (200 == s) {
                    status = 0;
                } else if (100 == s) {
                    status = 10;
                }
            }
            if (-1 == status) {
                Log.w(TAG, "Get channel[id={}] status failed, relation={}", chat.getBoardId(), relation);
            }
        }

        return status;
    }

    /**
     * Returns the owner member's last-read time. When the user is not involved in the board, or no
     * owner member is found, it returns 0.
     */
    public static long getPeerLastRead(Board b) {
        long lastread = 0;
        if (BoardRelationCache.isUserInvolved(b)) {
            Member peer = BoardRelationCache.findOwnerMember(b);
            if (peer != null) {
                lastread = peer.getLastReadTime();
            }
        }
        return lastread;
    }
}
