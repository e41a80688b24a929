package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Builds display names, list index letters and initials for users, members and roster
 * participants. Wherever a deleted-user check appears, it runs first and masks the name with the
 * localized Deleted_User string unless the org allows showing deleted users.
 */
public class ContactNameUtils {
    private final static String TAG = "ContactNameUtils";

    /**
     * Covers only the ideograph range U+4E00 to U+9FA5; characters outside it are not treated as
     * Chinese by the index and initials logic.
     */
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");
    /**
     * Matches ASCII A-Z only; callers uppercase the first character before testing, so an accented
     * initial such as "É" still fails.
     */
    private static Pattern uppercasePattern = Pattern.compile("[A-Z]");
    private static final Pattern digitPattern = Pattern.compile("[0-9]");

    /**
     * Shared by every getIndexLetter call and configured once in the static block before any use.
     */
    private static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

    static {
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    /**
     * Get display name for a given user.
     *
     * @param user user to get display name
     */
    public static String getDisplayName(User2 user) {
        if (user == null)
            return "";

        // The deleted check comes before the team check, so a deleted team member shows
        // Deleted_User, not the team name.
        if (user.isDeleted() && !isDeletedUserVisible()) {
            return BinderAppManager.getString(R.string.Deleted_User);
        }

        // for team
        if (user instanceof Member && ((Member) user).isTeam()) {
            return ((Member) user).getTeamName();
        }

        // fall back to contact names
        String name = user.getFirstName();
        if (StringUtils.isEmpty(name)) {
            name = user.getLastName();
        }
        if (StringUtils.isEmpty(name)) {
            name = user.getName();
        }
        if (StringUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        if (StringUtils.isEmpty(name)) {
            // Reached only when all four fields fail, e.g. "Member" becomes "member".
            name = BinderAppManager.getString(R.string.Member);
            return name.toLowerCase();
        }
        return name;
    }

    public static String getFullName(User2 user) {
        return getDisplayName(user);
    }

    /**
     * Get full name or default name for a given user. In the latter case, the default name is
     * 'Member' to display in lower-case if not user defined name is available.
     *
     * @param user user to get display name
     * @return Full name or default name for the given user
     */
    public static String getNameOrDefault(User2 user) {
        if (user == null) {
            return "";
        }

        if (user.isDeleted() && !isDeletedUserVisible()) {
            return BinderAppManager.getString(R.string.Deleted_User);
        }

        // Starts from the full name, unlike getDisplayName, which starts from the first name.
        String name = user.getName();
        if (StringUtils.isEmpty(name)) {
            name = user.getFirstName();
        }
        if (StringUtils.isEmpty(name)) {
            name = user.getLastName();
        }
        if (StringUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        if (name == null || TextUtils.isEmpty(name)) {
            name = BinderAppManager.getString(R.string.Member);
            return name.toLowerCase();
        }
        return name;
    }

    /**
     * Get the feed actor's full name. It uses the feed's actor {@link Member} object
     * and then {@link #getNameOrDefault(User2)} to get the name.
     *
     * @param feed A given Feed object
     * @return feed actor's full name or empty string if no actor
     */
    public static String getActorFullNameFromFeed(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }
        Member actor = feed.getActor2();
        if (actor != null) {
            // Team membership is not considered here; getTeamOrActorName is the variant that
            // returns a team name.
            return getNameOrDefault(actor);
        }
        Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
        return "";
    }

    /**
     * get index letter in the list view
     */
    public static String getIndexLetter(String name) {
        if (StringUtils.isEmpty(name))
            return "#";

        // Only characters in the Chinese range can produce a letter; a Latin-only name such as
        // "Alice" falls through to "#". The first Chinese character with a reading decides.
        char[] charArray = name.trim().toCharArray();
        try {
            for (final char c : charArray) {
                if (chinesePattern.matcher(Character.toString(c)).find()) {
                    String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat);
                    // Only the first reading of a character is used.
                    if (pinyin != null && pinyin.length != 0)
                        return String.valueOf(Character.toUpperCase(pinyin[0].charAt(0)));
                }

            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // A lookup failure ends the scan, and the method returns "#".
            e.printStackTrace();
        }

        return "#";
    }

    /**
     * Teams and team groups return the team name. There is no "member" default: with no name or
     * email the result is an empty string.
     */
    public static String getContactDisplayName(Member member) {
        if (member == null)
            return "";

        if (member.isDeleted() && !isDeletedUserVisible()) {
            return BinderAppManager.getString(R.string.Deleted_User);
        }

        // for team
        if (member.isTeam() || member.isTeamGroup()) {
            return member.getTeamName();
        }

        // fall back to contact names
        String name = member.getName();
        if (StringUtils.isEmpty(name)) {
            name = member.getEmail();
        }

        if (StringUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    /**
     * Get name or email of a user object
     *
     * @param user user to get display name or email
     */
    public static String getNameOrEmail(User2 user) {
        if (user == null)
            return "";

        // members may carry a team name
        if (user instanceof Member) {
            // Members are fully delegated, so deleted-user masking applies to Members but not to
            // other User2 objects here.
            return getContactDisplayName((Member) user);
        }

        // fall back to contact names
        String name = user.getName();

        if (StringUtils.isEmpty(name)) {
            name = user.getEmail();
        }

        if (StringUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    /**
     * Get feed owner's team name or full name
     *
     * @param feed feed to get the name
     * @return Name for given feed or empty string for errors
     */
    public static String getFeedInitials(Feed feed) {
        // Returns the owner's team name or full name through getTeamOrActorName, not letters.
        if (feed == null || feed.getActor2() == null)
            return "";

        String name = getTeamOrActorName(feed.getActor2());
        return name;
    }

    /**
     * user must not be null. The full name is used only when first and last names are both empty,
     * giving at most one letter. Any initial outside A-Z empties the whole result: ("ann", "lee")
     * gives "AL", ("Ann", "3rd") gives "".
     */
    public static String getInitials(User2 user) {
        StringBuilder sb = new StringBuilder();

        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = user.getName();
        }

        if (!TextUtils.isEmpty(firstName)) {
            String c = firstName.substring(0, 1).toUpperCase();
            if (uppercasePattern.matcher(c).find()) {
                sb.append(c);
            } else {
                return "";
            }
        }

        if (!TextUtils.isEmpty(lastName)) {
            String c = lastName.substring(0, 1).toUpperCase();
            if (uppercasePattern.matcher(c).find()) {
                sb.append(c);
            } else {
                return "";
            }
        }

        return sb.toString();
    }

    /*
     * Get a RosterParticipant's first name or last name, and then the name.
     *
     * @param participant the RosterParticipant
     *
     * @return the display name of the RosterParticipant
     */
    public static String getFirstNameFallback(RosterParticipant participant) {
        // No deleted-user masking and no email fallback here.
        if (participant == null)
            return "";

        String name = participant.getFirstName();
        if (StringUtils.isEmpty(name))
            name = participant.getLastName();
        if (StringUtils.isEmpty(name))
            name = participant.getName();
        if (StringUtils.isEmpty(name))
            return "";
        return name;
    }

    /**
     * Same chain as getDisplayName without the email step or the "member" default.
     */
    public static String getFirstNameOrName(User2 user) {
        if (user == null)
            return "";

        if (user.isDeleted() && !isDeletedUserVisible()) {
            return BinderAppManager.getString(R.string.Deleted_User);
        }

        String name = user.getFirstName();
        if (StringUtils.isEmpty(name)) {
            name = user.getLastName();
        }
        if (StringUtils.isEmpty(name)) {
            name = user.getName();
        }

        if (StringUtils.isEmpty(name))
            return "";

        return name;
    }

    public static String getMemberInitials(RosterParticipant participant) {
        if (participant == null)
            return "#";

        String firstName = participant.getFirstName();
        String lastName = participant.getLastName();
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            //no name ? use email
            return buildInitials(participant.getEmail(), null);
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /**
     * Falls back to the full name, then the email, only when both first and last names fail StringUtils.isEmpty.
     */
    public static String getInitialsOrDefault(User2 user) {
        if (user == null)
            return "#";

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
            String name = user.getName();
            if (!StringUtils.isEmpty(name))
                return buildInitials(name, null);
            else
                return buildInitials(user.getEmail(), null);
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /**
     * Latin letters, digits and other symbols each contribute one uppercased character. A Chinese
     * first name contributes the whole first name only when IdUtils.isEmpty(lastName) holds. A
     * Chinese last name replaces everything. Examples: ("john", "doe") gives "JD", ("小明", null)
     * gives "小明", ("小明", "王") gives "王", ("小明", "doe") gives "D".
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            String c = firstName.substring(0, 1).toUpperCase();
            if (uppercasePattern.matcher(c).find()) {
                sb.append(c); // for A-Z
            } else if (chinesePattern.matcher(c).find()) {
                // for Chinese, use the whole first name when there is no last name
                if (IdUtils.isEmpty(lastName)) {
                    sb.append(firstName);
                }

            } else if (digitPattern.matcher(c).find()) {
                // email starting with a digit (ex: 1234)
                sb.append(c);
            } else { // misc chars, like @, +, -, . etc.
                sb.append(c);
            }
        }

        if (!StringUtils.isEmpty(lastName)) {
            String c = lastName.substring(0, 1).toUpperCase();
            if (uppercasePattern.matcher(c).find()) {
                sb.append(c); // for A-Z
            } else if (chinesePattern.matcher(c).find()) {
                // for Chinese, use the whole last name only
                sb = new StringBuilder();
                sb.append(lastName);
            } else if (digitPattern.matcher(c).find()) {
                // name starting with a digit
                sb.append(c);
            } else { // misc chars, like @, +, -, . etc.
                sb.append(c);
            }
        }

        return sb.toString();
    }


    public static String getTeamOrActorName(Member member) {
        if (member == null)
            return "";

        // return team name
        if (member.isTeam()) {
            return member.getTeamName();
        }

        return getNameOrDefault(member);
    }

    private static boolean isDeletedUserVisible() {
        // Queried on every call, so CoreSdk must already have an org loaded.
        return CoreSdk.getInstance().getGroupManager().getGroup().isShowDeletedUserName();
    }
}
