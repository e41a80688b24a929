/*
 * Turns a Feed entry into display values for a message list: the actor's name, short descriptions,
 * member name lists, a content type code, titles, link text and URLs, and a localized summary
 * line, plus checks for editing, deleting, display and time windows. Every method is static and
 * the class keeps no fields, so results depend only on the arguments and on lookups through
 * BinderAppManager, ContactNameUtils and SessionManager. Most methods read fields from the Feed
 * and choose a branch by its integer type code, then format text through BinderAppManager's
 * localized string lookups. getMessageText is the largest path: it switches on the type and calls
 * the name helpers here, such as getActorDisplayName, getInvitedNames, getFirstMemberName,
 * getSenderLabel, getRelatedItem and getTransactionButtonText, to fill its format arguments.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.util.FileNameUtils;
import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.ReferencingFile;
import com.belrazo.binder.model.entity.FileReferences;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask.ActionLog;
import com.belrazo.binder.model.entity.WorkflowTask.StepAction;
import com.belrazo.binder.model.entity.WorkflowTask.TaskStep;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so callers use it without creating an instance.
 */
public class FeedItemUtil {

    /**
     * Returns true only when Feed.isActorMyself reports the current user as the actor; the feed
     * must be non-null.
     */
    public static boolean isFlagSet(Feed feed) {
        boolean isMyMessage = feed.isActorMyself();

        return isMyMessage;
    }

    /**
     * Gives the same result as isFlagSet for any feed; the feed must be non-null.
     */
    public static boolean isFlagSetForUser(Feed feed) {
        boolean isMyMessage = feed.isActorMyself();
        return isMyMessage;
    }

    /**
     * Null-guarded form of getActorDisplayName: a null feed yields the empty string, otherwise the
     * getActor2 member is named through ContactNameUtils.getDisplayName.
     */
    public static String getActorName(Feed feed) {
        if (feed == null) {
            return "";
        }

        Member user = feed.getActor2();
        String actorName = ContactNameUtils.getDisplayName(user);
        return actorName;
    }

    /**
     * Has no null guard, so the feed must be non-null; getFeedDescription, getSenderLabel and
     * getMessageText use it for the actor's name.
     */
    public static String getActorDisplayName(Feed feed) {
        Member user = feed.getActor2();
        String actorName = ContactNameUtils.getDisplayName(user);
        return actorName;
    }

    /**
     * Chooses a short subject label by type code: 500 and unlisted types use the actor's name, 501
     * may use the first affected member's team name, 502 to 506 may use the actor's team name, and
     * 610 quotes the to-do name.
     */
    public static String getFeedDescription(Feed feed) {
        if (feed == null) {
            return "";
        }

        String description = "";
        if (feed.getType() == 500) {
            description = getActorDisplayName(feed);
        } else if (feed.getType() == 501) {
            Member user = feed.getFirstEffectedUser();
            // For 501 the subject is the affected member, not the actor, when that member is a
            // team or group; a plain user or no user falls back to the actor's name.
            if (user != null && (user.isTeam() || user.isGroup())) {
                description = user.getTeamName();
            } else {
                description = getActorDisplayName(feed);
            }
        } else if (feed.getType() == 502
                || feed.getType() == 503
                || feed.getType() == 504
                || feed.getType() == 505
                || feed.getType() == 506) {
            // Here the actor itself is checked, and if the actor is a team or group its team name
            // is shown instead of a person's name.
            Member user = feed.getActor2();
            if (user != null && (user.isTeam() || user.isGroup())) {
                description = user.getTeamName();
            } else {
                description = getActorDisplayName(feed);
            }
        } else if (feed.getType() == 610) {
            TodoItem todoItem = feed.getTodo();
            if (todoItem != null) {
                // Wraps the name in double quotes, so a to-do named Report gives "Report"; a
                // missing to-do yields just the two quote marks, which is not empty, so the
                // fallback below does not apply to 610.
                description = String.format("\"%s\"", todoItem.getName());
            } else {
                description = "\"\"";
            }
        } else {
            description = getActorDisplayName(feed);
        }

        // An empty label from any branch is replaced by the lower-cased localized Member string.
        if (TextUtils.isEmpty(description)) {
            description = BinderAppManager.getLocalizedString(R.string.Member).toLowerCase();
        }

        return description;
    }

    /**
     * Only my own text message that is not deleted may be edited.
     */
    public static boolean isEditable(Feed feed) {
        // All three conditions must hold before the post is examined: a non-null feed, the current
        // user as actor, and a text feed.
        if (feed == null || !feed.isActorMyself() || !feed.isTextFeed()) {
            return false;
        }
        // Only types 102, 260 and 605 have a related post; for other text feeds post is null and
        // the feed counts as editable.
        PostEntity post = getRelatedItem(feed);
        return post == null || !post.isDeleted();
    }

    /**
     * My own messages may be deleted, and any message by the binder's owner or an admin.
     */
    public static boolean isDeletable(Feed feed) {
        if (feed == null) {
            return false;
        }
        // The current user's own feeds are deletable without any role check.
        if (feed.isActorMyself()) {
            return true;
        }
        // Otherwise the current user's membership in the viewing board decides: owner or admin may
        // delete, and a missing board or missing self member gives false.
        Board board = feed.getViewer();
        Member me = board != null ? board.getSelfBoardUser() : null;
        return me != null && (me.isOwner() || me.isAdmin());
    }

    /**
     * Maps the three comment type codes to the matching getter: 102 to the board comment, 260 to
     * the page comment and 605 to the to-do comment; any other type gives null. The feed must be
     * non-null.
     */
    public static PostEntity getRelatedItem(Feed feed) {
        int type = feed.getType();
        switch (type) {
            case 102:
                return feed.getBoardComment();
            case 260:
                return feed.getPageComment();
            case 605:
                return feed.getTodoComment();
            default:
                return null;
        }
    }

    /**
     * Names the first affected member, by team name when it is a team and by display name
     * otherwise; with no affected member the actor's name is used. Unlike getInvitedNames, a group
     * is not given its team name here. getMessageText passes this label for a type 500 feed whose
     * added user has user type 100.
     */
    public static String getSenderLabel(Feed feed) {
        if (feed == null) {
            return "";
        }
        String senderLabel = "";
        Member user = feed.getFirstEffectedUser();
        if (user != null) {
            if (user.isTeam()) {
                senderLabel = user.getTeamName();
            } else {
                senderLabel = ContactNameUtils.getDisplayName(user);
            }
        } else {
            senderLabel = getActorDisplayName(feed);
        }

        // Same lower-cased Member fallback as getFeedDescription for a null or empty label.
        if (senderLabel == null || TextUtils.isEmpty(senderLabel)) {
            senderLabel = BinderAppManager.getLocalizedString(R.string.Member).toLowerCase();
        }
        return senderLabel;
    }

    /**
     * Collects one name per non-null affected member in list order: the team name for teams and
     * the full name from ContactNameUtils for others. Null members and empty names are skipped, so
     * the list can be shorter than the member list; a null feed or null member list gives a new
     * empty list. getMessageText joins the result with commas for type 1100.
     */
    public static List<String> getMemberNames(Feed feed) {
        if (feed == null) {
            List<String> memberNames = new ArrayList<>();
            return memberNames;
        }

        List<String> memberNames = new ArrayList<>();
        List<Member> users = feed.getEffectedUsers();
        if (users != null) {
            for (Member user : users) {
                if (user == null) {
                    continue;
                }

                String userName = user.isTeam() ? user.getTeamName() : ContactNameUtils.getFullName(user);
                if (!TextUtils.isEmpty(userName)) {
                    memberNames.add(userName);
                }
            }
        }

        return memberNames;
    }

    /**
     * Differs from getMemberNames in two ways: groups as well as teams use their team name, and
     * people use the display name rather than the full name. Example: members [a team with team
     * name X, null, a user whose display name is empty, a user shown as Y] give [X, Y].
     * getMessageText joins the result with ", " for types 500 and 502.
     */
    public static List<String> getInvitedNames(Feed feed) {
        if (feed == null) {
            List<String> memberNames = new ArrayList<>();
            return memberNames;
        }

        List<String> memberNames = new ArrayList<>();
        List<Member> users = feed.getEffectedUsers();
        if (users != null) {
            for (Member user : users) {
                if (user == null) {
                    continue;
                }
                String userName = (user.isTeam() || user.isGroup()) ? user.getTeamName() : ContactNameUtils.getDisplayName(user);
                if (!TextUtils.isEmpty(userName)) {
                    memberNames.add(userName);
                }
            }
        }

        return memberNames;
    }

    // Returns a content type code for a created-message feed, derived from its resource and pages.
    public static int getContentType(Feed feed) {
        if (feed == null) {
            return 0;
        }

        int type = 0;
        // Only a type 200 feed can get a non-zero code; every other type returns 0.
        if (feed.getType() == 200) {
            // With neither a resource nor a first page, a type 200 feed skips this block and gets
            // code 1 below; with a first page but no resource it returns 0 here.
            if (feed.getResource() != null || feed.getFirstPage() != null) {
                if (feed.getResource() == null) {
                    return type;
                }

                PageResource resource = feed.getResource();

                // The resource status drives the branches below; status 40 gives code 6 for both
                // images and convertible files.
                int progress = resource.getStatus();
                final String ext = FileTypeUtils.getExtension(resource.getName());
                if (FileTypeUtils.isImageExtension(ext)) {
                    // An image with a first page, or with a page count of zero, is code 1;
                    // otherwise status 40 gives 6 and any other status 2. Example: an image
                    // resource, no first page, page count 3 and status 40 yields 6.
                    if (feed.getFirstPage() != null || feed.getPagesCount() == 0) {
                        type = 1;
                    } else if (progress == 40) {
                        type = 6;
                    } else {
                        type = 2;
                    }
                } else if (FileTypeUtils.isConvertibleFile(resource.getName())) {
                    // For convertible files, status 40 gives 6, status 20 or 30 gives 4 that may
                    // be raised to 5 below, and any other status gives 4.
                    if (40 == progress) {
                        type = 6;
                    } else if (30 == progress || 20 == progress) {
                        type = 4;
                        // confirm page convert status
                        int pagesCount = feed.getPagesCount();
                        // The code becomes 5 only when the page count is positive and matches the
                        // pages the feed holds. Example: page count 3 with 3 pages gives 5, with 2
                        // pages it stays 4, and a count of 0 stays 4.
                        if (pagesCount > 0 && pagesCount == feed.getPages().size()) {
                            type = 5;
                        }

                    } else {
                        type = 4;
                    }
                } else {
                    // Other file types depend only on content length: zero gives 4, anything else
                    // 5.
                    if (resource.getContentLength() == 0) {
                        type = 4;
                    } else {
                        type = 5;
                    }
                }

                return type;
            }
            type = 1;
        }

        return type;
    }

    /**
     * Picks a title for a file-like feed: a first page of page type 60 uses getLinkText, otherwise
     * the name of the first file found is returned. An unnamed file on a page of type 0 gets the
     * localized Whiteboard string, and every other miss gives the empty string.
     */
    public static String getTitle(Feed feed) {
        if (feed == null) {
            return "";
        }

        Page page = feed.getFirstPage();
        // getLinkText returns empty unless the type or pinned content type is 200 or 260, so a
        // type 60 page in another feed type yields an empty title.
        if (page != null && page.getPageType() == 60) {
            return getLinkText(feed);
        }

        BinderFile file = feed.getFile();
        PageResource resource = feed.getResource();
        // The earlier source wins: the resource's file is consulted only when the feed has no
        // file, and the page's file only when both are missing.
        if (file == null && resource != null) {
            file = resource.getResourceFile();
        }
        if (file == null && page != null) {
            file = page.getFile();
        }
        if (file == null) {
            return "";
        }

        String title = file.getName();
        if (!TextUtils.isEmpty(title)) {
            return title;
        }

        if (page != null && page.getPageType() == 0) {
            title = BinderAppManager.getLocalizedString(R.string.Whiteboard);
            return title;
        }

        return "";
    }

    /**
     * Names only the first affected member, by team name for a team and by display name otherwise;
     * a null or empty list gives the empty string. The first element must be non-null, since it is
     * used without a check.
     */
    public static String getFirstMemberName(Feed feed) {
        if (feed == null) {
            return "";
        }

        String memberName = "";

        List<Member> list = feed.getEffectedUsers();
        if (list != null && !list.isEmpty()) {
            Member user = list.get(0);
            memberName = user.isTeam() ? user.getTeamName() : ContactNameUtils.getDisplayName(user);
        }

        return memberName;
    }

    // Builds the localized summary line shown for a feed.
    public static String getMessageText(Feed feed) {
        // Stays empty for types that set no text, such as 0, 1000, 1010 and 271, and for comment
        // feeds whose comment is missing.
        String message = "";
        // The feed must have a viewer board; its user binder is used only for the conversation
        // name in the 1100 and 1110 cases.
        UserBinder parent = feed.getViewer().getUserBoard();
        int actionType = feed.getType();
        if (actionType == 0) {
            return message;
        }
        // Computed once and used as the first format argument of most branches; 804, 900, 1222,
        // 1227, 610 and the default do not use it.
        String actorName = getActorDisplayName(feed);
        switch (actionType) {
            case 100: {
                message = BinderAppManager.getFormattedString(R.string.user_started_this_conversation, actorName);
                break;
            }
            case 200:
            case 201: {
                feed.getFileDisplayName();
                // For added items the first page's type picks the wording: 0 whiteboard, 10 photo,
                // 20 note, 30 video, 40 audio, 60 link, 70 video clip, 90 location; any other page
                // type, or no page at all, is worded as a file.
                Page page = feed.getFirstPage();
                if (page != null) {
                    int type = page.getPageType();
                    if (type == 0) {
                        message = BinderAppManager.getFormattedString(R.string.added_a_whiteboard, actorName);
                    } else if (type == 10) {
                        message = BinderAppManager.getFormattedString(R.string.added_a_photo, actorName);
                    } else if (type == 20) {
                        message = BinderAppManager.getFormattedString(R.string.added_a_note, actorName);
                    } else if (type == 30) {
                        message = BinderAppManager.getFormattedString(R.string.added_a_video, actorName);
                    } else if (type == 40) {
                        message = BinderAppManager.getFormattedString(R.string.added_an_audio, actorName);
                    } else if (type == 60) {
                        message = BinderAppManager.getFormattedString(R.string.added_a_link, actorName);
                    } else if (type == 70) {
                        message = BinderAppManager.getFormattedString(R.string.recorded_a_video_clip, actorName);
                    } else if (type == 90) {
                        message = BinderAppManager.getFormattedString(R.string.shared_you_a_location, actorName);
                    } else {
                        message = BinderAppManager.getFormattedString(R.string.added_a_file, actorName);
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.added_a_file, actorName);
                }
                break;
            }
            case 104:
                message = BinderAppManager.getFormattedString(R.string.deleted_a_message_, actorName);
                break;
            case 101: {
                String newName = feed.getBoardName();
                message = BinderAppManager.getFormattedString(R.string.x_renamed_this_binder_to, actorName, newName);

                break;
            }
            case 102: {
                PostEntity comment = feed.getBoardComment();
                if (comment != null) {
                    // A comment with media or a positive media duration uses the BAM string with
                    // only the actor; otherwise its text is quoted, taking the rich text when the
                    // plain text is empty.
                    if (comment.getHasMedia() || comment.getMediaDuration() > 0) {
                        message = BinderAppManager.getFormattedString(R.string.BAM, actorName);
                    } else {
                        String text = comment.getText();
                        if (TextUtils.isEmpty(text)) {
                            text = comment.getRichText();
                        }
                        message = BinderAppManager.getFormattedString(R.string.xxx_said, actorName, text);
                    }
                }
                break;
            }
            case 260:
            case 605: {
                // Page and to-do comments share one branch through getRelatedItem: a deleted
                // comment reads as a deleted message, media as a voice-message comment, and
                // anything else uses CommentUtils.getCommentText.
                PostEntity comment = getRelatedItem(feed);
                if (comment != null) {
                    if (comment.isDeleted()) {
                        message = BinderAppManager.getFormattedString(R.string.deleted_a_message_, actorName);
                    } else if (comment.getHasMedia() || comment.getMediaDuration() > 0) {
                        message = BinderAppManager.getFormattedString(R.string.commented, actorName, BinderAppManager.getLocalizedString(R.string.feed_board_comment_voice_message));
                    } else {
                        String messageText = CommentUtils.getCommentText(comment);
                        message = BinderAppManager.getFormattedString(R.string.commented, actorName, messageText);
                    }
                }
                break;
            }
            case 230: {
                message = BinderAppManager.getFormattedString(R.string.Msg_Annotate_File, actorName);
                break;
            }
            case 240: {
                message = BinderAppManager.getFormattedString(R.string.updated_a_Note, actorName);
                break;
            }

            case 500: {
                Member actor = feed.getActor2();
                Member user = feed.getFirstEffectedUser();
                // An actor adding a different user is an invite, or Msg_Add_Bot when that user has
                // user type 100; when the actor and first affected user have equal user ids, or
                // either is missing, it reads as the actor joining.
                if (actor != null && user != null && !StringUtils.equals(actor.getUserId(), user.getUserId())) {
                    if (user.getUserType() == 100) {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Add_Bot, actorName, getSenderLabel(feed));
                    } else {
                        List<String> names = getInvitedNames(feed);
                        String text = StringUtils.join(names, ", ");
                        message = BinderAppManager.getFormattedString(R.string.Msg_Invite_Binder_Member, actorName, text);
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_joined, actorName);
                }
                break;
            }
            case 502: {
                List<String> names = getInvitedNames(feed);
                String text = StringUtils.join(names, ", ");
                message = BinderAppManager.getFormattedString(R.string.x_invite_binder_member, actorName, text);
                break;
            }
            case 501: {
                message = BinderAppManager.getFormattedString(R.string.x_left, actorName);
                break;
            }
            case 504: {
                // Types 504 and 505 name only the first affected member, even when more are
                // listed.
                message = BinderAppManager.getFormattedString(R.string.Msg_cancle_invitation, actorName, getFirstMemberName(feed));
                break;
            }
            case 503: {
                message = BinderAppManager.getFormattedString(R.string.x_declined_to_join, actorName);
                break;
            }
            case 505: {
                message = BinderAppManager.getFormattedString(R.string.x_remove_binder_member, actorName, getFirstMemberName(feed));
                break;
            }
            case 506: {
                Member user = feed.getFirstEffectedUser();
                if (user != null) {
                    // Roles are checked in order: viewer, then editor, where a delegate editor
                    // gets its own string, then a generic role-changed text, which is also used
                    // when there is no affected member.
                    if (user.isViewer()) {
                        message = BinderAppManager.getFormattedString(R.string.x_changed_role_to_viewer, actorName, getFirstMemberName(feed));
                    } else if (user.isEditor()) {
                        int id = user.isDelegate() ? R.string.x_changed_role_to_delegate : R.string.x_changed_role_to_editor;
                        message = BinderAppManager.getFormattedString(id, actorName, getFirstMemberName(feed));
                    } else {
                        message = BinderAppManager.getFormattedString(R.string.x_changed_role, actorName, getFirstMemberName(feed));
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_changed_role, actorName, getFirstMemberName(feed));
                }
                break;
            }

            case 272: {
                // The file display name fills the second argument; when it is empty, the shorter
                // string without a name is used. Renames under 270 and 1202 do the same with the
                // file name.
                String srcBinderName = feed.getFileDisplayName();
                if (!StringUtils.isEmpty(srcBinderName)) {
                    message = BinderAppManager.getFormattedString(R.string.x_moved_a_file_, actorName, srcBinderName);
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_moved_a_file, actorName);
                }
                break;
            }
            case 270:
            case 1202: {
                String newFileName = feed.getFileName();
                if (!StringUtils.isEmpty(newFileName)) {
                    message = BinderAppManager.getFormattedString(R.string.x_renamed_a_file_, actorName, newFileName);
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_renamed_a_file, actorName);
                }
                break;
            }
            case 900: {
                // Pinned content of type 102 is a message; otherwise a first page of type 60 makes
                // it a link, and anything else a file.
                if (feed.getPinnedContentType() == 102) {
                    message = BinderAppManager.getLocalizedString(R.string.Pinned_a_message);
                } else if (isLinkAttachment(feed)) {
                    message = BinderAppManager.getLocalizedString(R.string.Pinned_a_link);
                } else {
                    message = BinderAppManager.getLocalizedString(R.string.Pinned_a_file);
                }
                break;
            }
            case 600:
                message = BinderAppManager.getFormattedString(R.string.added_a_to_do, actorName);
                break;
            case 250:
                // A count above one uses the plural string with the count; zero or one uses the
                // singular string.
                int count = feed.getFilesCount();
                if (count > 1) {
                    message = BinderAppManager.getFormattedString(R.string.deleted_n_files, actorName, count);
                } else {
                    message = BinderAppManager.getFormattedString(R.string.deleted_a_file, actorName);

                }
                break;
            case 300:
                message = BinderAppManager.getFormattedString(R.string.x_sent_an_email, actorName);
                break;

            case 800:
                message = BinderAppManager.getFormattedString(R.string.Msg_Schedule_to_Invite, actorName, feed.getMeetTopic());
                break;
            case 801: {
                message = BinderAppManager.getFormattedString(R.string.Msg_Reschedule, actorName, feed.getMeetTopic());
                break;
            }
            case 802: {
                message = BinderAppManager.getFormattedString(R.string.Msg_Meet_Now_to_Started, actorName, feed.getMeetTopic());
                break;
            }
            case 803: {
                message = BinderAppManager.getFormattedString(R.string.Msg_Meet_Now_to_Ended, actorName, feed.getMeetTopic());
                break;
            }
            case 805: {
                message = BinderAppManager.getFormattedString(R.string.canceled_Meet, actorName, feed.getMeetTopic());
                break;
            }
            case 804: {
                message = BinderAppManager.getFormattedString(R.string.Msg_Recording_Ready, feed.getMeetTopic());
                break;
            }
            case 806: {
                message = BinderAppManager.getFormattedString(R.string.updated_Meet_name, actorName, feed.getMeetTopic());
                break;
            }
            case 1100: {
                // Approval requests join the affected names and name the delegate by full name, or
                // empty when there is none. Status 10, 20 and 30 choose waiting, approved and
                // rejected wording, the delegate appears only for 20 and 30, and any other status
                // leaves the message empty.
                String names = StringUtils.join(getMemberNames(feed), ", ");
                String targetName = null;
                Member delegate = feed.getDelegate2();
                if (delegate != null) {
                    targetName = ContactNameUtils.getFullName(delegate);
                }
                if (StringUtils.isEmpty(targetName)) {
                    targetName = "";
                }
                int status = feed.getApprovalStatus();
                if (status == 10) {
                    message = BinderAppManager.getFormattedString(R.string.FR_invite_waiting_approval, actorName, names,
                            ConversationUtils.getConversationName(parent));
                } else if (status == 20) {
                    message = BinderAppManager.getFormattedString(R.string.FR_invite_approved, actorName, names,
                            ConversationUtils.getConversationName(parent), targetName);
                } else if (status == 30) {
                    message = BinderAppManager.getFormattedString(R.string.FR_invite_rejected, actorName, names,
                            ConversationUtils.getConversationName(parent), targetName);
                }
                break;
            }

            case 1110: {
                message = BinderAppManager.getFormattedString(R.string.FR_Msg_remove_approval, actorName,
                        getFirstMemberName(feed), ConversationUtils.getConversationName(parent));
                break;
            }
            case 1225: {
                // The clicked-button text comes from getTransactionButtonText and may be empty.
                message = BinderAppManager.getFormattedString(R.string.xxx_said, actorName, getTransactionButtonText(feed));
                break;
            }
            case 1227: {
                message = BinderAppManager.getLocalizedString(R.string.Transaction_expired);
                break;
            }
            case 1000:
            case 1010:
            case 271: {
                break;
            }
            case 701: {
                String folderName = feed.getFolderName();
                message = BinderAppManager.getFormattedString(R.string.x_renamed_a_folder_to, actorName, folderName);
                break;
            }
            case 700: {
                String folderName = feed.getFolderName();
                message = BinderAppManager.getFormattedString(R.string.x_created_a_folder_, actorName, folderName);
                break;
            }
            case 702:
            case 703: {
                String folderName = feed.getFolderName();
                message = BinderAppManager.getFormattedString(R.string.x_deleted_a_folder_, actorName, folderName);
                break;
            }

            case 1200: {
                // Status 0 produces text only once the feed's signee has completed; status 30
                // reads as Msg_Sign_Now for a self sign and otherwise names only the file; a
                // status other than 0, 20, 30 or 40 leaves the message empty.
                SignatureFile signFile = feed.getFeedSignatureFile();
                String name = SignTypeUtils.getSignFileName(feed);
                int status = signFile.getStatus();
                if (status == 0) {
                    if (feed.getFeedSignatureSignee().isCompleted()) {
                        message = BinderAppManager.getFormattedString(R.string.signed_a_document_file_name, actorName, name);
                    }
                } else if (status == 20) {
                    message = BinderAppManager.getFormattedString(R.string.SFM, actorName);
                } else if (status == 30) {
                    if (feed.isFeedSelfSign()) {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Sign_Now, actorName);
                    } else {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Sign_Completed, name);
                    }
                } else if (status == 40) {
                    message = BinderAppManager.getFormattedString(R.string.declined_to_sign_a_document_file_name, actorName);
                }
                break;
            }

            case 1201: {
                message = BinderAppManager.getFormattedString(R.string.deleted_a_file, actorName);
                break;
            }
            case 606: {
                EntityBase flowItem;
                if (feed.getType() == 606) {
                    flowItem = feed.getFlowReference();
                } else {
                    flowItem = feed.getTodoReference();
                }
                String fileName = null;
                // The referenced item is turned into a file name through FileNameUtils when it is
                // a ReferencingFile or a FileReferences; any other kind leaves the name null.
                if (flowItem != null) {
                    if (flowItem instanceof ReferencingFile) {
                        fileName = FileNameUtils.getFileName((ReferencingFile) flowItem);
                    } else if (flowItem instanceof FileReferences) {
                        fileName = FileNameUtils.getFileName((FileReferences) flowItem);
                    }
                }

                // While neither the flow attachment nor the to-do attachment is marked deleted,
                // the TATM string is used; once either is deleted, the removal string names the
                // file.
                if (!feed.isFlowAttachmentDeleted() && !feed.isTodoAttachmentDeleted()) {
                    if (feed.getType() == 606) {
                        message = BinderAppManager.getFormattedString(R.string.TATM, actorName);
                    } else {
                        message = BinderAppManager.getFormattedString(R.string.Msg_Add_File, actorName, fileName);
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.x_removed_an_attachment_file_name, actorName, fileName);
                }
                break;
            }

            case 607: {
                message = BinderAppManager.getFormattedString(R.string.set_due_date_to_a_to_do, actorName);
                break;
            }

            case 604: {
                // The assignee comes from the feed's activity flow when present, else from the
                // first affected member. A missing assignee or one with an empty name reads as the
                // assignee being removed, and the current user as assignee gets the to-you
                // wording.
                TodoItem todoItemA = feed.getFeedActivityFlow();

                Member assignee = null;
                if (todoItemA != null) {
                    assignee = todoItemA.getAssignee();
                } else {
                    assignee = feed.getFirstEffectedUser();
                }

                if (assignee != null && !TextUtils.isEmpty(assignee.getName())) {
                    if (assignee.isMyself()) {
                        message = BinderAppManager.getFormattedString(R.string.assigned_a_to_do_to_you, actorName);
                    } else {
                        String assigneeName = ContactNameUtils.getDisplayName(assignee);
                        message = BinderAppManager.getFormattedString(R.string.assigned_a_to_do_to, actorName, assigneeName);
                    }
                } else {
                    message = BinderAppManager.getFormattedString(R.string.removed_the_assignee_from_a_todo, actorName);
                }
                break;
            }

            case 602: {
                message = BinderAppManager.getFormattedString(R.string.updated_a_to_do, actorName);
                break;
            }

            case 608: {
                message = BinderAppManager.getFormattedString(R.string.completed_a_to_do, actorName);
                break;
            }

            case 609: {
                message = BinderAppManager.getFormattedString(R.string.reopened_a_to_do, actorName);
                break;
            }

            case 603: {
                message = BinderAppManager.getFormattedString(R.string.deleted_a_to_do, actorName);
                break;
            }

            case 1220: {
                message = BinderAppManager.getFormattedString(R.string.Added_Transaction, actorName);
                break;
            }

            case 1221: {
                message = BinderAppManager.getFormattedString(R.string.Last_Feed_Deleted_Transaction, actorName);
                break;
            }

            case 1222: {
                // Text is shown only when a transaction exists and it is either not completed or
                // has no steps. It is the display status's text field, and optString gives an
                // empty string when that field is absent.
                if (feed.getTransaction() != null) {
                    List<TaskStep> taskSteps = feed.getTransactionSteps();
                    if (!feed.isTransactionCompleted() || taskSteps == null) {
                        JSONObject displayStatus = feed.getDisplayStatus();
                        if (displayStatus != null) {
                            String text = displayStatus.optString("text");
                            message = BinderAppManager.getFormattedString(R.string.Transaction_Updated, text);
                        }
                    }
                }
                break;
            }

            case 610: {
                TodoItem todoItem = feed.getTodo();
                if (todoItem != null) {
                    message = BinderAppManager.getFormattedString(R.string.To_do_due_today, todoItem.getName());
                } else {
                    message = BinderAppManager.getFormattedString(R.string.To_do_due_today, "");
                }
                break;
            }

            // Any type code not listed above gets the localized prompt to update the app.
            default:
                message = BinderAppManager.getLocalizedString(R.string.Update_app_to_view_this_message);
                break;
        }

        return message;
    }

    /**
     * Summarizes a binder for a list entry by running getMessageText on its inner board's last
     * feed; a missing board or feed gives the empty string.
     */
    public static String getEntryMessageText(UserBinder userBinder) {
        Board board = userBinder.getInnerBoard();
        if (board == null) {
            return "";
        }
        Feed lastFeed = board.getLastFeed();
        if (lastFeed == null) {
            return "";
        }

        return getMessageText(lastFeed);
    }

    /**
     * The returned number's source depends on the feed. A flow whose base object is a Page gives
     * the first page's comment count, or 0 with no first page; any other flow gives the flow's
     * index; with no flow but a to-do, the to-do's status. Otherwise 0, and a flow takes priority
     * over a to-do.
     */
    public static int getPageIndex(Feed feed) {
        if (feed == null) {
            return 0;
        }

        int pageIndex = 0;

        BinderFlow flowActivity = feed.getFlow();
        TodoItem todoItem = feed.getTodo();
        if (flowActivity != null) {
            if (flowActivity.getBaseObject() instanceof Page) {
                Page page = feed.getFirstPage();
                if (page != null) {
                    pageIndex = page.getCommentsCount();
                }
            } else {
                pageIndex = flowActivity.getIndex();
            }
        } else if (todoItem != null) {
            pageIndex = todoItem.getStatus();
        }
        return pageIndex;
    }

    /**
     * Finds the button that the first step log recorded as clicked among the actions of the first
     * transaction step. A matching action with a non-empty feedMsg returns that message; otherwise
     * the default clicked string is built from the actor's full name and the action text, empty
     * when null. Empty steps, logs or actions, or no matching action, give the empty string.
     */
    public static String getTransactionButtonText(Feed feed) {
        String text = "";

        if (feed == null)
            return text;

        List<TaskStep> taskSteps = feed.getTransactionSteps();
        if (CollectionUtils.isEmpty(taskSteps)) {
            return text;
        }

        List<ActionLog> stepLogs = feed.getTransactionStepLogs();
        if (CollectionUtils.isEmpty(stepLogs)) {
            return text;
        }

        TaskStep taskStep = taskSteps.get(0);
        List<StepAction> stepActionList = taskStep.getActions();
        if (CollectionUtils.isEmpty(stepActionList)) {
            return text;
        }

        ActionLog stepLog = stepLogs.get(0);
        for (StepAction action : stepActionList) {
            // An action with a null id never matches, and neither does any action when the clicked
            // id is null.
            if (action.id == null || !action.id.equals(stepLog.getClickButtonId())) {
                continue;
            }

            if (!TextUtils.isEmpty(action.feedMsg)) {
                return action.feedMsg;
            } else {
                String actionText = action.text == null ? text : action.text;
                return BinderAppManager.getFormattedString(R.string.Default_Transaction_Button_Clicked,
                        ContactNameUtils.getFullName(feed.getActor2()), actionText);
            }
        }
        return text;
    }

    /**
     * Applies only when the type or pinned content type is 200 or 260 and the first page has page
     * type 60. It then prefers the link title from FileUtils and falls back to the link URL, which
     * is returned even if empty.
     */
    private static String getLinkText(Feed feed) {
        if (feed.getType() == 200
                || feed.getPinnedContentType() == 200
                || feed.getType() == 260
                || feed.getPinnedContentType() == 260) {
            Page page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                String linkText = FileUtils.getLinkTitle(page);
                if (!TextUtils.isEmpty(linkText)) {
                    return linkText;
                }

                linkText = FileUtils.getLinkUrl(page);
                return linkText;
            }
        }
        return "";
    }

    /**
     * Uses the same type and page checks as getLinkText but returns the page's own URL directly;
     * the feed must be non-null.
     */
    public static String getLinkUrl(Feed feed) {
        if (feed.getType() == 200
                || feed.getPinnedContentType() == 200
                || feed.getType() == 260
                || feed.getPinnedContentType() == 260) {
            Page page = feed.getFirstPage();
            if (page != null && page.getPageType() == 60) {
                String linkUrl = page.getUrl();
                return linkUrl;
            }
        }
        return "";
    }

    /**
     * True only when signFeed is a type 1200 feed equal to currentFeed and its signature file
     * exists with status 20; a null signFeed gives false.
     */
    public static boolean isSignedBy(Feed currentFeed, Feed signFeed) {
        boolean flag = false;
        boolean isSign = (signFeed != null && signFeed.getType() == 1200);
        if (isSign && signFeed.equals(currentFeed)) {
            SignatureFile signFile = signFeed.getFeedSignatureFile();
            if (signFile != null && signFile.getStatus() == 20) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Compares the current user's proxy server time with the feed's creation time in either
     * direction, and a window of -1 accepts any feed. Example: server time 10000 and creation time
     * 9400 give a gap of 600, so a window of 500 returns false and a window of 600 returns true. A
     * null feed gives false.
     */
    public static boolean isWithinTimeWindow(Feed feed, long timeWindow) {
        if (feed == null) {
            return false;
        }

        boolean result = false;
        long serverTime = SessionManager.getInstance().getCurrentUser().getAppProxyServerTime();
        if (timeWindow == -1 || Math.abs(serverTime - feed.getCreatedTime()) <= timeWindow) {
            result = true;
        }

        return result;
    }

    /**
     * Gives the same result as isWithinTimeWindow for the same arguments.
     */
    public static boolean isWithinTimeLimit(Feed feed, long timeWindow) {
        return isWithinTimeWindow(feed, timeWindow);
    }

    /**
     * Type 1222 is displayable only when its display status is not empty; any other type must
     * appear in the list below, and a null feed gives false.
     */
    public static boolean isDisplayable(Feed feed) {
        if (feed != null) {
            int type = feed.getType();

            if (type == 1222) {
                return (!feed.isEmptyDisplayStatus());
            }

            return type == 230
                    || type == 604
                    || type == 608
                    || type == 609
                    || type == 602
                    || type == 605
                    || type == 606
                    || type == 607
                    || type == 610
                    || type == 802
                    || type == 803
                    || type == 806
                    || type == 805
                    || type == 801
                    || type == 804
                    || type == 1200
                    || type == 1202
                    || type == 1225
                    || type == 1227
                    || type == 260
                    || type == 262
                    || type == 270
                    || type == 240
                    || type == 102
                    || type == 104;

        }
        return false;
    }

    /**
     * Passes the feed's resource to EntityNames.isLinkResource; the feed must be non-null.
     */
    public static boolean isPageContent(Feed feed) {
        PageResource resource = feed.getResource();
        return EntityNames.isLinkResource(resource);
    }

    /**
     * True when a feed of type 200, or with pinned content type 200, has a first page of page type
     * 60; unlike getLinkText it does not accept 260.
     */
    public static boolean isLinkItem(Feed feed) {
        if (feed == null) {
            return false;
        }
        Page page = null;
        if (feed.getType() == 200
                || feed.getPinnedContentType() == 200) {
            page = feed.getFirstPage();
        }
        return (page != null && page.getPageType() == 60);
    }

    /**
     * Checks only that the first page has page type 60, for any feed type; getMessageText uses it
     * to word pinned links in case 900.
     */
    public static boolean isLinkAttachment(Feed feed) {
        if (feed == null) {
            return false;
        }
        Page page = feed.getFirstPage();
        return (page != null && page.getPageType() == 60);
    }
}
