/*
 * Answers role questions about the signed-in user from SessionManager's current user, sends a
 * local session-timeout broadcast, and picks display strings for a user by trying fields in a
 * fixed order. Getter pairs such as getEmail and getNameOrEmail delegate to each other, so
 * changing one changes both.
 */
package com.belrazo.mepsdk.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.PhoneNumberFormatter;
import com.belrazo.util.Log;

public final class UserDisplayUtils {

    /**
     * Returns whether the current user is an owner; shouldShowUniqueId and getFallbackDisplayName
     * depend on this result.
     */
    public static boolean isSessionActive() {
        User2 mySelf = SessionManager.getInstance().getCurrentUser();
        return mySelf.isOwner();
    }

    public static boolean shouldShowUniqueId() {
        return isSessionActive();
    }

    /**
     * Requires an owner and a binder that is external or a relation.
     */
    public static boolean canManageSession(UserBinder binder) {
        User2 mySelf = SessionManager.getInstance().getCurrentUser();
        return mySelf.isOwner() && (binder.isExternal() || binder.isRelation());
    }

    /**
     * True only when the current user is an owner and the given user is external and not
     * supported; isExternal returns exactly this.
     */
    public static boolean isAvailableForSession(User2 user) {
        User2 mySelf = SessionManager.getInstance().getCurrentUser();
        return (!user.isSupported() && mySelf.isOwner() && user.isExternal());
    }

    public static boolean isExternal(User2 user) {
        return isAvailableForSession(user);
    }


    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it. The
     * given intent rides along under next_task_intent.
     */
    public static void broadcastSessionTimeoutCheck(Intent intent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", intent);
        Intent it = new Intent();
        it.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        it.putExtra("next_task_intent", intent);
        LocalBroadcastManager.getInstance(BinderAppManager.getAppContext()).sendBroadcast(it);
    }

    /**
     * Prefers the display email and falls back to the raw email when that is empty.
     */
    public static String getNameOrEmail (User2 user2) {
        String name = user2.getDisplayEmail();
        if(TextUtils.isEmpty(name)){
            name = user2.getEmail();
        }
        return name;
    }

    /**
     * Returns the display phone number, or the raw phone number when that is empty; no name field
     * is read.
     */
    public static String getFullNameOrLastName(User2 user2) {
        String name = user2.getDisplayPhoneNumber();
        if(TextUtils.isEmpty(name)) {
            name = user2.getPhoneNumber();
        }
        return name;
    }

    public static String getEmail(User2 user2) {
        return getNameOrEmail(user2);
    }

    public static String getPhoneNumber(User2 user2) {
        return getFullNameOrLastName(user2);
    }

    // get best display name
    public static String getBestDisplayName(User2 user2, boolean isManager) {
        // For managers, a non-empty display ID wins. Otherwise email, formatted phone, display
        // email, formatted display phone and title are tried in turn. The final assignment turns a
        // null or empty title into an empty string.
        String name = "";
        if(isManager) {
            name = user2.getDisplayId();
            if(!TextUtils.isEmpty(name)) {
                return name;
            }
        }

        name = user2.getEmail();
        if(TextUtils.isEmpty(name)) {
            name = PhoneNumberFormatter.formatPhoneNumber(user2.getPhoneNumber());
            if(TextUtils.isEmpty(name)) {
                name = user2.getDisplayEmail();
                if(TextUtils.isEmpty(name)) {
                    name = PhoneNumberFormatter.formatPhoneNumber(user2.getDisplayPhoneNumber());
                    if(TextUtils.isEmpty(name)) {
                        name = user2.getTitle();
                        if(TextUtils.isEmpty(name)) {
                            name = "";
                        }
                    }
                }
            }
        }
        return name;
    }

    //get fallback display name, "-" if none is available
    public static String getFallbackDisplayName(User2 user2) {
        // Title comes first here, then email, the phones and display email. The display ID is
        // tried last, and only for an owner.
        String name = user2.getTitle();
        if(TextUtils.isEmpty(name)) {
            name = user2.getEmail();
            if(TextUtils.isEmpty(name)) {
                name = PhoneNumberFormatter.formatPhoneNumber(user2.getPhoneNumber());
                if(TextUtils.isEmpty(name)) {
                    name = user2.getDisplayEmail();
                    if(TextUtils.isEmpty(name)) {
                        name = PhoneNumberFormatter.formatPhoneNumber(user2.getDisplayPhoneNumber());
                        if(TextUtils.isEmpty(name)) {
                            if(isSessionActive()) {
                                name = user2.getDisplayId();
                                if(!TextUtils.isEmpty(name)) {
                                    return name;
                                }
                            }
                            name = "-";
                        }
                    }
                }
            }
        }
        return name;
    }


}
