/*
 * Holds the lookup tables and yes/no filters for an add-file menu whose entries are integer ids
 * such as 20 or 500. Each nested class answers one question about an id on its own: stored user
 * choices, chat type, API level, board and chat settings, SDK permissions, feature flags and the
 * organisation's option bits. Most of them let an id they do not list pass. MenuResources supplies
 * icon and label resources, asking the session's FlowLauncher first for ids that isReservedType
 * accepts. MenuIdStore persists on/off choices in SharedPreferences under internal ids,
 * translating through idMap.
 */
package com.belrazo.binder.fileimport;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.AddFileItem;
import com.belrazo.common.framework.R;
import com.belrazo.core.ConversationPermissions;
import com.belrazo.core.CoreSdk;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add File Menu related utils
 * 
 */
public final class AddMenuUtils {
    /**
     * Callers pass public ids (the keys of idMap), while the stored text uses internal ids (the
     * values). Every value in idMap is distinct, so the reverse lookup in toPublicId finds exactly
     * one key.
     */
    public final static class MenuIdStore {
        /**
         * Maps public id to internal id for 21 ids. The capacity of 24 is only a sizing hint.
         */
        public final static SparseIntArray idMap = new SparseIntArray(24);

        static {
            idMap.put(-20, -2);
            idMap.put(-10, -1);
            idMap.put(50, 14);
            idMap.put(20, 3);
            idMap.put(30, 4);
            idMap.put(100, 16);
            idMap.put(40, 2);
            idMap.put(70, 1);
            idMap.put(60, 0);
            idMap.put(90, 12);
            idMap.put(110, 7);
            idMap.put(80, 5);
            idMap.put(120, 8);
            idMap.put(125, 19);
            idMap.put(130, 6);
            idMap.put(140, 11);
            idMap.put(170, 9);
            idMap.put(160, 13);
            idMap.put(150, 15);
            idMap.put(10, 17);
            idMap.put(180, 18);
        }

        /**
         * Reads the legacy "ids" value, a ';'-separated list of internal ids, and marks each one's
         * public id enabled. A non-numeric entry throws NumberFormatException out of load.
         */
        private static SparseBooleanArray parseLegacyIds(final String serializedIds) {
            String[] split = serializedIds.split(";");
            SparseBooleanArray array = new SparseBooleanArray(split.length);
            for (String idStr : split) {
                int oldId = Integer.parseInt(idStr);
                int newId = toPublicId(oldId);
                array.put(newId, true);
            }

            return array;
        }

        /**
         * Reads "internal=flag" entries separated by ';'. For example "14=1;3=0" gives public 50
         * enabled and 20 disabled. Entries that do not split into exactly two parts are skipped,
         * and any nonzero flag counts as true.
         */
        private static SparseBooleanArray parseIds(final String serializedIds) {
            String[] split = serializedIds.split(";");
            SparseBooleanArray array = new SparseBooleanArray(split.length);
            for (String key : split) {
                String[] pairs = key.split("=");
                if (pairs.length == 2) {
                    int id = Integer.parseInt(pairs[0]);
                    int newId = toPublicId(id);
                    boolean flag = Integer.parseInt(pairs[1]) != 0;
                    array.put(newId, flag);
                }
            }
            return array;
        }

        /**
         * Returns -1 for public ids that idMap lacks, such as 500.
         */
        private static int mapId(final int publicId) {
            int index = idMap.indexOfKey(publicId);
            if (index >= 0) {
                return idMap.valueAt(index);
            }
            return -1;
        }

        /**
         * An id that was never saved counts as enabled. Only a stored false hides an entry.
         */
        public static boolean isEnabled(final int publicId, final SparseBooleanArray ids) {
            int index = ids.indexOfKey(publicId);
            return index < 0 || ids.valueAt(index);
        }

        /**
         * "ids-v2" wins when both keys exist. The legacy key is read only when "ids-v2" is absent,
         * and it is migrated at that point. With neither key the array is empty, so isEnabled
         * returns true for every id.
         */
        public static SparseBooleanArray load(final SharedPreferences sharedPref) {
            SparseBooleanArray publicIds;
            if (sharedPref.contains("ids-v2")) {
                publicIds = parseIds(sharedPref.getString("ids-v2", ""));
            } else if (sharedPref.contains("ids")) {
                publicIds = parseLegacyIds(sharedPref.getString("ids", ""));
                // Migrate legacy ids to the "ids-v2" format.
                String serializedIds = serialize(publicIds);
                // Writes the new key and removes the old one in a single editor. apply updates the
                // in-memory preferences at once, so the next load already takes the "ids-v2"
                // branch.
                sharedPref.edit().putString("ids-v2", serializedIds).remove("ids").apply();
            } else {
                publicIds = new SparseBooleanArray(0);
            }
            return publicIds;
        }

        /**
         * Reverse lookup by searching the values of idMap.
         */
        private static int toPublicId(final int internalId) {
            int index = idMap.indexOfValue(internalId);
            if (index >= 0) {
                return idMap.keyAt(index);
            }
            // Unknown internal IDs map to -10.
            return -10;
        }

        /**
         * SparseBooleanArray iterates keys in ascending order. For example {20:true, 50:false}
         * becomes "3=1;14=0". A public id absent from idMap is written as -1, which parseIds reads
         * back as -10.
         */
        private static String serialize(final SparseBooleanArray array) {
            int size = array.size();
            StringBuilder builder = new StringBuilder(size * 4);
            for (int i = 0; i < size; i++) {
                builder.append(mapId(array.keyAt(i)));
                builder.append("=");
                builder.append(array.valueAt(i) ? 1 : 0);
                if (i != size - 1) {
                    builder.append(";");
                }
            }
            return builder.toString();
        }

        /**
         * Replaces the whole "ids-v2" value. Any leftover "ids" key is ignored by load because
         * "ids-v2" takes precedence.
         */
        public static void save(final SharedPreferences sharedPref,
                final SparseBooleanArray publicIds) {
            String serializedIds = serialize(publicIds);
            sharedPref.edit().putString("ids-v2", serializedIds).apply();
        }
    }

    /**
     * Shows or hides ids by conversation type, compared case-sensitively with TextUtils.equals.
     */
    final static class ChatTypeMask {
        private final SparseBooleanArray mask;

        /**
         * Ids missing from the mask are allowed, and -20 and -10 are never allowed. A null or
         * unrecognised type sets every is-flag false, which hides 0, 50, 90, 10, 120, 125 and 180 while
         * keeping 100, 70, 60, 110, 500, 80 and 30.
         */
        ChatTypeMask(final String chatType) {
            boolean isChat = TextUtils.equals(chatType, "CHAT");
            boolean isFiles = TextUtils.equals(chatType, "FILES");
            boolean isFlow = TextUtils.equals(chatType, "FLOW");
            boolean isMeet = TextUtils.equals(chatType, "MEET");
            boolean isSr = TextUtils.equals(chatType, "SR");
            boolean isMeetChat = TextUtils.equals(chatType, "MEET_CHAT");
            // Example for "MEET": 120, 125, 70, 60, 110, 500, 80 and 30 are allowed, while 0, 50,
            // 90, 10, 180 and 100 are hidden.
            mask = new SparseBooleanArray(16);
            mask.put(-20, false);
            mask.put(-10, false);
            mask.put(0, isFiles);
            mask.put(50, isChat || isFiles);
            mask.put(100, !isMeet && !isSr && !isMeetChat);
            mask.put(70, !isFlow && !isSr && !isMeetChat);
            mask.put(60, !isFlow && !isSr && !isMeetChat);
            mask.put(90, isChat);
            mask.put(10, isChat || isFiles || isFlow);
            mask.put(120, isChat || isFiles || isFlow || isMeet);
            mask.put(125, isMeet);
            mask.put(180, isChat);
            mask.put(110, !isSr && !isMeetChat);
            // 500 is hidden only for "SR", and 30 only for "MEET_CHAT".
            mask.put(500, !isSr);
            mask.put(80, !isSr && !isMeetChat);
            mask.put(30, !isMeetChat);
        }

        /**
         * Ids never put in the mask are allowed.
         */
        boolean isAllowed(final int id) {
            int index = mask.indexOfKey(id);
            return index < 0 || mask.valueAt(index);
        }
    }

    final static class VersionGate {
        /**
         * Ids 10 and 50 need API 21 (LOLLIPOP) or later. Every other id is available on any level.
         */
        static boolean isAvailable(final int id) {
            return (id != 10 && id != 50)
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    final static class ItemPermissions {
        /**
         * A null board allows every id.
         */
        static boolean isAllowed(final Board board, final int id) {
            if (board == null) {
                return true;
            }

            // Finds the controller registered under the board's object id with key
            // "ChatController". If there is none, chatConfig is null and the location and to-do
            // config checks are skipped. A registered object of another type makes the cast throw
            // ClassCastException.
            ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(board.getObjectId(), "ChatController");
            ChatConfig chatConfig = controller == null ? null : controller.getChatConfig();

            // Only 110 and 90 are narrowed here. The other ids go straight to the board-type
            // checks.
            switch (id) {
                case 110:
                    if (chatConfig != null && !chatConfig.isLocationEnabled()) {
                        return false;
                    }
                    // falls through: location also needs the to-do checks
                case 90:
                    if (chatConfig != null && !chatConfig.isTodoEnabled()) {
                        return false;
                    }

                    // Reached by both 110 and 90: either one is denied on an org public board.
                    UserBinder userBoard = board.getUserBoard();
                    if (userBoard != null && userBoard.isOrgPublicBoard()) {
                        return false;
                    }
            }

            // Social boards allow only 20, 30, 40, 50 and 500, even for ids that passed the checks
            // above. For example, 110 on a social board returns false.
            if (ConversationUtils.hasSocialType(board)) {
                switch (id) {
                    case 20:
                    case 30:
                    case 40:
                    case 50:
                    case 500:
                        return true;
                    default:
                        return false;
                }
            } else if (board.isAcd()) {
                switch (id) {
                    case 10:
                    case 20:
                    case 30:
                    case 40:
                    case 50:
                    case 500:
                        return true;
                    default:
                        return false;
                }
            }

            // On any other board, every id not denied above is allowed.
            return true;
        }
    }

    final static class MenuPermissions {
        /**
         * When CoreSdk has no permissions object, the SDK part defaults to allowed for 50, 60, 70,
         * 100 and 110 but to denied for 90. Unlisted ids, such as 0 and 120, are always allowed.
         */
        static boolean isAllowed(final int id) {
            ConversationPermissions conversationPermissions =
                    CoreSdk.getInstance().getPermissions();
            switch (id) {
                // Ids 10 to 40 need both canAddFile and their own meet-data switch. 130 needs only
                // canAddFile, and 80 only the meet-data switch.
                case 10:
                    return MeetFeatureFlags.canAddFile() && MeetFeatureFlags.getMeetData().isScanAllowed();
                case 20:
                    return MeetFeatureFlags.canAddFile() && MeetFeatureFlags.getMeetData().isGalleryAllowed();
                case 30:
                    return MeetFeatureFlags.canAddFile() && MeetFeatureFlags.getMeetData().isCameraAllowed();
                case 40:
                    return MeetFeatureFlags.canAddFile() && MeetFeatureFlags.getMeetData().isFilesAllowed();
                case 50:
                    return conversationPermissions != null
                            ? conversationPermissions.isClipAllowed()
                            : true;
                case 60:
                    return conversationPermissions != null
                            ? conversationPermissions.isNoteAllowed()
                            : true;
                case 70:
                    return (conversationPermissions == null || conversationPermissions.isWhiteboardAllowed())
                            && MeetFeatureFlags.getMeetData().isWhiteboardAllowed();
                case 80:
                    return MeetFeatureFlags.getMeetData().isWebAllowed();
                case 90:
                    return conversationPermissions != null
                            ? conversationPermissions.isTodoAllowed()
                            : false;
                case 100:
                    return (conversationPermissions == null || conversationPermissions.isContactsAllowed())
                            && MeetFeatureFlags.getMeetData().isContactsAllowed();
                case 110:
                    return (conversationPermissions == null || conversationPermissions.isLocationAllowed())
                            && MeetFeatureFlags.getMeetData().isLocationAllowed();
                case 130:
                    return MeetFeatureFlags.canAddFile();
            }

            return true;
        }
    }

    /**
     * Reserved types are visible only when the provider listed them. Other ids follow their
     * boolean resource when flagIds maps them, and are visible otherwise.
     */
    final static class MenuVisibility {
        private final static SparseIntArray flagIds = new SparseIntArray(8);

        /**
         * Filled once during class initialisation. It stays empty when there is no provider or the
         * provider returns a null list, which hides every reserved type.
         */
        private static SparseBooleanArray enabledTypes  = new SparseBooleanArray(0);

        static {
            flagIds.put(90, R.bool.enable_todo);
            flagIds.put(110, R.bool.file_import_entry_location);
            flagIds.put(500, R.bool.enable_more);
            flagIds.put(10, R.bool.file_import_entry_scan);
            flagIds.put(80, R.bool.file_import_entry_web);

            // Reading MenuResources.provider runs that class's static initializer first, which
            // takes the provider from the session. If no session exists then, provider stays null,
            // since nothing here assigns it again.
            if (MenuResources.provider != null) {
                final List<AddFileItem> items = MenuResources.provider.getAddFileItems();
                if (items != null) {
                    final int nItems = items.size();
                    enabledTypes = new SparseBooleanArray(nItems);
                    for (AddFileItem item : items) {
                        enabledTypes.put(item.getType(), true);
                    }
                }
            }
        }

        /**
         * Example: 90 returns FeatureFlags.isEnabled(R.bool.enable_todo), so the FeatureFlags
         * context must already be set. 24 is true only if the provider's items included type 24,
         * and 20 is always true.
         */
        static boolean isVisible(final int id) {
            if (isReservedType(id)) {
                int index = enabledTypes.indexOfKey(id);
                return index >= 0 && enabledTypes.valueAt(index);
            }

            int index = flagIds.indexOfKey(id);
            return index < 0 || FeatureFlags.getInstance().isEnabled(flagIds.valueAt(index));
        }
    }

    public final static class MenuResources {
        /**
         * Each value is {drawable, string}: index 0 is the icon, index 1 the label.
         */
        private final static SparseArray<int[]> iconsAndLabels = new SparseArray<>(20);
        private static FlowLauncher provider;
        static {
            AppSettings appSettings = BinderAppManager.getInstance().getSession();
            if (appSettings != null) {
                provider = appSettings.getFlowLauncher();
            }

            iconsAndLabels.put(0, new int[] { R.drawable.menu_add_folder, R.string.Label_Folder });
            iconsAndLabels.put(50, new int[] { R.drawable.menu_add_clip, R.string.Clip2 });
            iconsAndLabels.put(20, new int[] { R.drawable.menu_add_gallery, R.string.Gallery });
            iconsAndLabels.put(30, new int[] { R.drawable.menu_add_photo, R.string.Camera });
            iconsAndLabels.put(10, new int[] { R.drawable.menu_add_scan, R.string.Doc_scan });
            iconsAndLabels.put(100, new int[] { R.drawable.menu_add_contact, R.string.Contacts });
            iconsAndLabels.put(40, new int[] { R.drawable.menu_add_files, R.string.Files });
            iconsAndLabels.put(70, new int[] { R.drawable.menu_add_newpage, R.string.Whiteboard });
            iconsAndLabels.put(60, new int[] { R.drawable.menu_add_note, R.string.Note });
            iconsAndLabels.put(90, new int[] { R.drawable.menu_add_todo, R.string.To_Do_ });
            iconsAndLabels.put(110, new int[] { R.drawable.menu_add_location, R.string.Location });
            iconsAndLabels.put(80, new int[] { R.drawable.menu_add_browser, R.string.web });
            iconsAndLabels.put(120, new int[] { R.drawable.menu_add_binderpage, R.string.Binders });
            iconsAndLabels.put(125, new int[] { R.drawable.menu_add_binderpage, R.string.Binder_Pages });
            iconsAndLabels.put(130, new int[] { R.drawable.menu_add_agent, R.string.Desktop_Agents });
            iconsAndLabels.put(170, new int[] { R.drawable.cloud_dropbox, R.string.Dropbox });
            iconsAndLabels.put(150, new int[] { R.drawable.cloud_onedrive, R.string.OneDrive });
            iconsAndLabels.put(180, new int[] { R.drawable.ic_search_meetings, R.string.schedule_meet });
            iconsAndLabels.put(500, new int[] { R.drawable.menu_add_more, R.string.More });
        }

        /**
         * Reserved types ask the provider first, and a result of 0 falls back to the table. For
         * example, 170 without a provider answer gives R.drawable.cloud_dropbox, while 140 and 160
         * give 0 because the table lacks them. Unknown ids give 0.
         */
        public static int getIconRes(final int id) {
            int result = 0;
            if (isReservedType(id) && provider != null) {
                result = provider.getIconRes(id);
            }
            if (result == 0) {
                int index = iconsAndLabels.indexOfKey(id);
                if (index >= 0) {
                    result = iconsAndLabels.valueAt(index)[0];
                }
            }
            return result;
        }

        /**
         * Same lookup order as getIconRes, taking index 1 of the table entry.
         */
        public static int getLabelRes (final int id) {
            int result = 0;
            if (isReservedType(id) && provider != null) {
                result = provider.getLabelRes(id);
            }
            if (result == 0) {
                int index = iconsAndLabels.indexOfKey(id);
                if (index >= 0) {
                    result = iconsAndLabels.valueAt(index)[1];
                }
            }
            return result;
        }
    }

    /**
     * Per-organisation bitmask in which a set bit enables the option's id.
     */
    public final static class AddFileOptions {
        /**
         * the map between option type and bit flag.
         */
        private final static SparseIntArray bitFlags = new SparseIntArray(16);
        /**
         * Maps each bit to the JSON key parseOptions reads. Bits 0x00400 and 0x01000 have no id in
         * bitFlags, and bit 0x00080 (id 500) has no name, so JSON can never clear it.
         */
        private final static SparseArray<String> names = new SparseArray<>(20);
        /**
         * 0xFFFFF sets the low 20 bits, which cover every bit in both tables, so everything starts
         * enabled.
         */
        private int options = 0xFFFFF;

        static {
            bitFlags.put(20, 0x00002);
            bitFlags.put(30, 0x00004);
            bitFlags.put(70, 0x00001);
            bitFlags.put(60, 0x00008);
            bitFlags.put(110, 0x04000);
            bitFlags.put(80, 0x02000);
            bitFlags.put(120, 0x00020);
            bitFlags.put(130, 0x00010);
            bitFlags.put(140, 0x00800);
            bitFlags.put(170, 0x00200);
            bitFlags.put(160, 0x00100);
            bitFlags.put(150, 0x08000);
            bitFlags.put(500, 0x00080);
            bitFlags.put(100, 0x20000);
            bitFlags.put(50, 0x10000);
            bitFlags.put(40, 0x40000);
            bitFlags.put(10, 0x80000);

            names.put(0x00001, "plusNewPage");
            names.put(0x00002, "plusGallery");
            names.put(0x00004, "plusCamera");
            names.put(0x00008, "plusWebDoc");
            names.put(0x02000, "plusWebClip");
            names.put(0x00010, "plusDesktopRemote");
            names.put(0x00020, "plusBinderPage");
            names.put(0x00100, "plusBox");
            names.put(0x00200, "plusDropbox");
            names.put(0x00400, "plusEvernote");
            names.put(0x00800, "plusGoogleDrive");
            names.put(0x01000, "plusWebDAV");
            names.put(0x04000, "plusLocation");
            names.put(0x08000, "plusOneDrive");
            names.put(0x20000, "plusLocalContact");
            names.put(0x10000, "plusClip");
            names.put(0x40000, "plusLocalSD");
            names.put(0x80000, "plusScanDocument");
        }

        /**
         * Example: {"plusCamera":0} clears 0x00004, giving 0xFFFFB, which disables id 30. Absent,
         * empty or nonzero values leave a bit set. Invalid JSON returns 0xFFFFF. A non-integer
         * value makes getInt throw, and the bits cleared before it, in ascending bit order, are
         * kept.
         */
        public static int parseOptions(final String rawOptions) {
            int options = 0xFFFFF;

            if (!TextUtils.isEmpty(rawOptions)) {
                try {
                    JSONObject jsonObject = new JSONObject(rawOptions);
                    for (int i = 0, n = names.size(); i < n; i++) {
                        String name = names.valueAt(i);
                        if (jsonObject.has(name)) {
                            if (!TextUtils.isEmpty(jsonObject.getString(name))) {
                                int flag = jsonObject.getInt(name);
                                if (flag == 0) {
                                    options = options & ~names.keyAt(i);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return options;
        }

        /**
         * The group tags are JSON whose "JSON_Android_Add_File_Options" entry is read as a string
         * and parsed again by parseOptions. An absent entry yields "", leaving all options
         * enabled. A null org or unparsable tags keep 0xFFFFF.
         */
        AddFileOptions(final OrgEntity orgEntity) {
            if (orgEntity != null) {
                String rawInfo = orgEntity.getGroupTags();
                if (!TextUtils.isEmpty(rawInfo)) {
                    try {
                        JSONObject jsonObject = new JSONObject(rawInfo);
                        String androidOption = jsonObject.optString("JSON_Android_Add_File_Options");
                        options = parseOptions(androidOption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Ids without a bit, such as 0 or 90, are always enabled here.
         */
        boolean isOptionEnabled(final int type) {
            int index = bitFlags.indexOfKey(type);
            return index < 0 || (bitFlags.valueAt(index) & options) != 0;
        }
    }

    private AddMenuUtils() {
    }

    /**
     * Check whether the type is manageable by {@link FlowLauncher}.
     * @param type the enumerator type of the menu items
     * @return true if the controller will manage the item;
     *         otherwise false
     */
    public static boolean isReservedType(final int type) {
        // 24 appears in neither idMap nor iconsAndLabels, so its icon and label can come only from
        // the provider.
        switch (type) {
            case 24:
            case 140:
            case 150:
            case 160:
            case 170:
                return true;
        }
        return false;
    }
}
