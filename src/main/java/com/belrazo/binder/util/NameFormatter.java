/*
 * Builds display names from name parts. Both formatters join first and last name with a space, or,
 * when the last name starts with a character isCjkChar accepts, put the last name first with no
 * space. joinName falls back to defaultName. formatFullName prefers a supplied full name, then
 * falls back to a default name and then an account name. Joined results are trimmed, so a lone
 * part loses the joining space: "Ann" and "" give "Ann".
 */
package com.belrazo.binder.util;

import android.text.TextUtils;

import java.lang.Character.UnicodeBlock;

import org.apache.commons.lang3.StringUtils;

public class NameFormatter {

    /**
     * join the parts of name with the right order / space based on name culture.
     * first and last name could be empty.
     *
     * @param firstName  first name
     * @param lastName   last name
     * @param defaultName used when fullName and first/last name both are empty
     * @param fullName formatted full name
     */
    public static String joinName(String firstName, String lastName, String defaultName, String fullName) {
        if (firstName == null)
            firstName = "";
        if (lastName == null)
            lastName = "";

        boolean cjk = false;
        if (!StringUtils.isEmpty(lastName)) {
            // Only the last name's first character decides the order. For example, last "王" and
            // first "小明" give "王小明", while last "Smith" and first "Ann" give "Ann Smith".
            cjk = isCjkChar(lastName.charAt(0));
        }

        // Any non-empty first or last name overwrites the fullName argument. The passed fullName
        // is used only when both parts are empty.
        if (StringUtils.isNotEmpty(firstName)
                || StringUtils.isNotEmpty(lastName)) {
            if (cjk) {
                fullName = String.format("%s%s", lastName, firstName);
            } else {
                fullName = String.format("%s %s", firstName, lastName);
            }
        }

        // The fallback defaultName is returned without trimming. An empty string is returned when
        // nothing is available.
        if (StringUtils.isEmpty(fullName)) {
            if (StringUtils.isNotEmpty(defaultName)) {
                return defaultName;
            }
            return "";
        }

        return fullName.trim();
    }

    /**
     * Returns byoFullName if set, otherwise first and last name joined;
     * falls back to fallbackDefaultName, then accountName.
     */
    public static String formatFullName(String firstName,
                                        String lastName,
                                        String fallbackDefaultName,
                                        String accountName,
                                        String byoFullName)
    {
        String fullName = null;
        // A non-empty byoFullName wins outright, and the name parts are ignored.
        if (TextUtils.isEmpty(byoFullName)) {
            if (firstName == null)
                firstName = "";
            if (lastName == null)
                lastName = "";

            boolean cjk = false;
            if (!TextUtils.isEmpty(lastName)) {
                cjk = isCjkChar(lastName.charAt(0));
            }

            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                // skip
            } else {
                if (cjk) {
                    fullName = String.format("%s%s", lastName, firstName);
                } else {
                    fullName = String.format("%s %s", firstName, lastName);
                }
            }
        } else {
            fullName = byoFullName;
        }

        // Fallback order is fallbackDefaultName, then accountName, then an empty string. Neither
        // fallback is trimmed.
        if (TextUtils.isEmpty(fullName)) {
            if (!TextUtils.isEmpty(fallbackDefaultName)) {
                return fallbackDefaultName;
            } else if (!TextUtils.isEmpty(accountName)) {
                return accountName;
            } else {
                return "";
            }
        } else {
            return fullName.trim();
        }
    }

    /**
     * Besides CJK ideographs, characters from CJK punctuation, half/fullwidth forms and general
     * punctuation also count. A last name starting with such a character is joined last-name-first
     * without a space.
     */
    public static boolean isCjkChar(char c) {
        UnicodeBlock ub = UnicodeBlock.of(c);
        if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }
}
