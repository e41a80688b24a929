/*
 * Builds an immutable set of user permissions from a server response and answers yes/no questions
 * about them. parse splits the response into chat, meet, relation, file and routing sections and
 * puts an empty object in place of any missing section. It then reads each flag with its own
 * fallback: some fallbacks are fixed true or false, others follow the caller's defaultValue. Each
 * private nested holder keeps the flags of one section, and the public can... methods read from
 * those holders. The private constructor leaves parse as the only way to get an instance.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.ResponseData;

import org.json.JSONObject;

public final class UserRole {
    /**
     * Read from the top-level "is_default" key, true when that key is absent.
     */
    private final boolean mIsDefault;
    /**
     * 0 when parse got defaultValue true, 1 when it got false, unless a non-empty "template"
     * string supplies another integer; isTemplate tests for 1.
     */
    private final int mTemplate;
    private final ConversationPrivilege mConversationPrivilege;
    private final MeetPrivilege mMeetPrivilege;
    private final RelationPrivilege mRelationPrivilege;
    private final FilePrivilege mFilePrivilege;
    private final RoutingPrivilege mRoutingPrivilege;

    private UserRole(boolean isDefault, int template, ConversationPrivilege ConversationPrivilege, MeetPrivilege MeetPrivilege,
                     RelationPrivilege RelationPrivilege, FilePrivilege FilePrivilege,
                     RoutingPrivilege RoutingPrivilege) {
        this.mIsDefault = isDefault;
        this.mTemplate = template;
        this.mConversationPrivilege = ConversationPrivilege;
        this.mMeetPrivilege = MeetPrivilege;
        this.mRelationPrivilege = RelationPrivilege;
        this.mFilePrivilege = FilePrivilege;
        this.mRoutingPrivilege = RoutingPrivilege;
    }

    public static UserRole parse(ResponseData data, boolean defaultValue) {
        // One shared empty object stands in for every missing part, so no later lookup runs on
        // null and each flag simply takes its fallback.
        ResponseData emptyData = new ResponseData(new JSONObject());

        // With null data every section is missing, so the role is built entirely from fallbacks.
        if (data == null)
            data = emptyData;

        ResponseData conversationData = data.getObject("chat");
        if (conversationData == null)
            conversationData = emptyData;

        ResponseData meetData = data.getObject("meet");
        if (meetData == null)
            meetData = emptyData;

        ResponseData relationData = data.getObject("relation");
        if (relationData == null)
            relationData = emptyData;

        ResponseData fileData = data.getObject("file");
        if (fileData == null)
            fileData = emptyData;

        ResponseData routingData = data.getObject("routing");
        if (routingData == null)
            routingData = emptyData;

        // can_start_chat, can_invite_from_contact and can_show_read_receipt fall back to
        // defaultValue, can_invite_by_email to false, and the rest to true. Example: parse(null,
        // false) gives canCreateConversation false but canSendMessage true.
        ConversationPrivilege conversationPrivilege = new ConversationPrivilege(getBooleanOrDefault(conversationData, "can_start_chat", defaultValue),
                getBooleanOrDefault(conversationData, "can_invite_from_contact", defaultValue), getBooleanOrDefault(conversationData, "can_invite_by_email", false),
                getBooleanOrDefault(conversationData, "can_send_message", true), getBooleanOrDefault(conversationData, "can_show_read_receipt", defaultValue),
                getBooleanOrDefault(conversationData, "can_owner_remove_member", true));

        // Every meet flag falls back to true.
        MeetPrivilege meetPrivilege = new MeetPrivilege(getBooleanOrDefault(meetData, "can_start_instant_meet", true),
                getBooleanOrDefault(meetData, "can_schedule_meet", true),
                getBooleanOrDefault(meetData, "can_share_screen", true),
                getBooleanOrDefault(meetData, "can_share_file", true));

        // The single relation flag falls back to defaultValue.
        RelationPrivilege relationPrivilege = new RelationPrivilege(getBooleanOrDefault(relationData, "can_add_local_user", defaultValue));

        // can_share_publiclink falls back to false and can_create_sign to defaultValue; every
        // other file flag falls back to true. Arguments must stay in the constructor's order,
        // because swapped booleans still compile.
        FilePrivilege filePrivilege = new FilePrivilege(getBooleanOrDefault(fileData, "can_add_file", true),
                getBooleanOrDefault(fileData, "can_create_clip", true),
                getBooleanOrDefault(fileData, "can_share_publiclink", false),
                getBooleanOrDefault(fileData, "can_share_internally", true),
                getBooleanOrDefault(fileData, "can_create_note", true),
                getBooleanOrDefault(fileData, "can_create_sign", defaultValue),
                getBooleanOrDefault(fileData, "can_create_location", true),
                getBooleanOrDefault(fileData, "can_download_file", true),
                getBooleanOrDefault(fileData, "can_create_whiteboard", true));

        // Falls back to true when the routing section lacks the key.
        RoutingPrivilege routingPrivilege = new RoutingPrivilege(getBooleanOrDefault(routingData, "can_accept_acd", true));

        // Example: data without "template" and defaultValue false gives 1, so isTemplate is true;
        // "template":"0" gives 0. Text that is not an integer makes Integer.parseInt throw
        // NumberFormatException out of parse.
        int template = defaultValue ? 0 : 1;
        if (data.hasKey("template")) {
            String templateValue = data.getString("template");
            // An empty string keeps the fallback instead of reaching parseInt.
            if (!TextUtils.isEmpty(templateValue))
                template = Integer.parseInt(templateValue);
        }
        // is_default falls back to true no matter what defaultValue is.
        return new UserRole(getBooleanOrDefault(data, "is_default", true), template, conversationPrivilege, meetPrivilege, relationPrivilege, filePrivilege, routingPrivilege);
    }

    /**
     * Key presence decides: a key present with false yields false even when defaultValue is true.
     */
    private static boolean getBooleanOrDefault(ResponseData data, String feature, boolean defaultValue) {
        return data.hasKey(feature) ? data.getBoolean(feature) : defaultValue;
    }

    /**
     * Every accessor returns a flag fixed when parse ran; nothing here changes afterwards.
     */
    public boolean canAddFile() {
        return mFilePrivilege.canAddFile;
    }

    public boolean canCreateClip() {
        return mFilePrivilege.canCreateClip;
    }

    /**
     * Backed by the chat section's can_start_chat.
     */
    public boolean canCreateConversation() {
        return mConversationPrivilege.canCreate;
    }

    public boolean canCreateLocation() {
        return mFilePrivilege.canCreateLocation;
    }

    public boolean canCreateNote() {
        return mFilePrivilege.canCreateNote;
    }

    public boolean canAcceptAcd() {
        return mRoutingPrivilege.canAcceptAcd;
    }

    public boolean canCreateSign() {
        return mFilePrivilege.canCreateSign;
    }

    public boolean canCreateWhiteboard() {
        return mFilePrivilege.canCreateWhiteboard;
    }

    public boolean canDownloadFile() {
        return mFilePrivilege.canDownloadFile;
    }

    public boolean canInviteFromContact() {
        return mConversationPrivilege.canInviteFromContact;
    }

    public boolean canOwnerRemoveMember() {
        return mConversationPrivilege.canOwnerRemoveMember;
    }

    public boolean canScheduleMeet() {
        return mMeetPrivilege.canSchedule;
    }

    public boolean canSendMessage() {
        return mConversationPrivilege.canSendMessage;
    }

    /**
     * Reads the meet section's can_share_file, not the file section.
     */
    public boolean canShareFile() {
        return mMeetPrivilege.canShareFile;
    }

    public boolean canShareInternally() {
        return mFilePrivilege.canShareInternally;
    }

    public boolean canShareScreen() {
        return mMeetPrivilege.canShareScreen;
    }

    public boolean canStartMeet() {
        return mMeetPrivilege.canStart;
    }

    /**
     * Backed by the chat section's can_show_read_receipt.
     */
    public boolean showReadReceipt() {
        return mConversationPrivilege.showReadReceipt;
    }

    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + mIsDefault +
                ", mTemplate=" + mTemplate +
                ", mConversationPrivilege=" + mConversationPrivilege +
                ", mMeetPrivilege=" + mMeetPrivilege +
                ", mRelationPrivilege=" + mRelationPrivilege +
                ", mFilePrivilege=" + mFilePrivilege +
                '}';
    }

    /**
     * True only for exactly 1; any other parsed value, such as 2, gives false.
     */
    public boolean isTemplate() {
        return mTemplate == 1;
    }

    /**
     * Each holder below keeps one parsed section's flags in final fields, visible only inside
     * UserRole.
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptAcd;

        RoutingPrivilege(boolean canAcceptAcd) {
            this.canAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + canAcceptAcd +
                    '}';
        }
    }

    private static final class FilePrivilege {
        final boolean canAddFile;
        final boolean canCreateClip;
        final boolean canSharePublicLink;
        final boolean canShareInternally;
        final boolean canCreateNote;
        final boolean canCreateSign;
        final boolean canCreateLocation;
        final boolean canDownloadFile;
        final boolean canCreateWhiteboard;

        FilePrivilege(boolean canAddFile, boolean canCreateClip, boolean canSharePublicLink, boolean canShareInternally, boolean canCreateNote, boolean canCreateSign, boolean canCreateLocation, boolean canDownloadFile, boolean canCreateWhiteboard) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
        }

        @Override
        public String toString() {
            return "FilePrivilege{" +
                    "mCanAddFile=" + canAddFile +
                    ", mCanCreateClip=" + canCreateClip +
                    ", mCanSharePublicLink=" + canSharePublicLink +
                    ", mCanShareInternally=" + canShareInternally +
                    ", mCanCreateNote=" + canCreateNote +
                    ", mCanCreateSign=" + canCreateSign +
                    ", mCanCreateLocation=" + canCreateLocation +
                    ", mCanDownloadFile=" + canDownloadFile +
                    ", mCanCreateWhiteboard" + canCreateWhiteboard +
                    '}';
        }
    }

    /**
     * canCreate holds the relation section's can_add_local_user.
     */
    private static final class RelationPrivilege {
        final boolean canCreate;

        RelationPrivilege(boolean canCreate) {
            this.canCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    '}';
        }
    }

    private static final class MeetPrivilege {
        final boolean canStart;
        final boolean canSchedule;
        final boolean canShareScreen;
        final boolean canShareFile;

        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen, boolean canShareFile) {
            this.canStart = canStart;
            this.canSchedule = canSchedule;
            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + canStart +
                    ", mCanSchedule=" + canSchedule +
                    ", mCanShareScreen=" + canShareScreen +
                    ", mCanShareFile=" + canShareFile +
                    '}';
        }
    }

    private static final class ConversationPrivilege {
        final boolean canCreate;
        final boolean canInviteFromContact;
        final boolean canInviteByEmail;
        final boolean canSendMessage;
        final boolean showReadReceipt;
        final boolean canOwnerRemoveMember;

        /**
         * The parameter order must match the argument order in parse, where canCreate comes from
         * can_start_chat.
         */
        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact, boolean canInviteByEmail, boolean canSendMessage, boolean showReadReceipt, boolean canOwnerRemoveMember) {
            this.canCreate = canCreate;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    ", mCanInviteFromContact=" + canInviteFromContact +
                    ", mCanInviteByEmail=" + canInviteByEmail +
                    ", mCanSendMessage=" + canSendMessage +
                    ", mShowReadReceipt=" + showReadReceipt +
                    ", mCanOwnerRemoveMember=" + canOwnerRemoveMember +
                    '}';
        }
    }
}
