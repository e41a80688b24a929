/*
 * Maps tab positions to fragment classes and derives each tab's name, icon, localized title,
 * layout and fragment instance from that mapping. updateTabs rebuilds the mapping and must run
 * before the lookups return anything useful; until then every position yields an empty string, 0
 * or null. Chats is always at position 0, and in lite mode it is the only tab. Otherwise contacts,
 * calendar and profile follow when their conditions hold, numbered with no gaps.
 */
package com.belrazo.mepsdk.internal.landing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.chats.ChatsFragment;
import com.belrazo.mepsdk.contacts.ContactsFragment;
import com.belrazo.mepsdk.profile.ProfileFragment2;

public class TabProvider {

    /**
     * Keys are contiguous positions starting at 0 because updateTabs numbers them with a running
     * counter; capacity 4 matches the largest possible tab set.
     */
    private SparseArray<Class<? extends Fragment>> tabClasses = new SparseArray<>(4);
    /**
     * Kept from the last updateTabs call so createFragment can pass it to the chats fragment.
     */
    private boolean isLite;

    /**
     * Fixed English names, unlike getTabTitle, which uses localized resources and calls the
     * profile tab Account rather than Settings.
     */
    public String getTabName(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == ChatsFragment.class) {
            return "Conversations";
        } else if (tabClass == ContactsFragment.class) {
            return "Contacts";
        } else if (tabClass == CalendarFragment.class) {
            return "Meetings";
        } else if (tabClass == ProfileFragment2.class) {
            return "Settings";
        }
        return "";
    }

    public Class<? extends Fragment> getTabClass(int position) {
        return tabClasses.get(position);
    }

    public int getCount() {
        // This is 1 in lite mode and 2 to 4 otherwise, depending on contacts access and the
        // meeting flags.
        return tabClasses.size();
    }

    public Fragment createFragment(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass != null) {
            // Only the chats tab gets arguments; other fragments are instantiated with null args.
            Bundle args = null;
            if (tabClass == ChatsFragment.class) {
                args = new Bundle();
                args.putBoolean("is_lite", isLite);
            }

            // Fragment.instantiate creates the class by reflection from its name, so each tab
            // class needs a public no-argument constructor.
            return Fragment.instantiate(BinderAppManager.getAppContext(), tabClass.getName(), args);
        }
        // Reached for any position not filled by the last updateTabs.
        return null;
    }

    public int getTabIcon(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == ChatsFragment.class) {
            return R.drawable.wl_tab_timeline;
        } else if (tabClass == ContactsFragment.class) {
            return R.drawable.wl_tab_contacts;
        } else if (tabClass == CalendarFragment.class) {
            return R.drawable.wl_tab_calendar;
        } else if (tabClass == ProfileFragment2.class) {
            return R.drawable.wl_tab_host;
        }
        // 0 means no drawable for an unmapped position.
        return 0;
    }

    public CharSequence getTabTitle(int position) {
        Class<? extends Fragment> tabClass = tabClasses.get(position);
        if (tabClass == ChatsFragment.class) {
            return BinderAppManager.getLocalizedString(R.string.Conversations);
        } else if (tabClass == ContactsFragment.class) {
            return BinderAppManager.getLocalizedString(R.string.Contacts);
        } else if (tabClass == CalendarFragment.class) {
            return BinderAppManager.getLocalizedString(R.string.Meetings);
        } else if (tabClass == ProfileFragment2.class) {
            return BinderAppManager.getLocalizedString(R.string.Account);
        }
        return "";
    }

    /**
     * Every tab uses the same custom layout whatever the position.
     */
    public int getTabLayout(int position) {
        return R.layout.wl_tab_custom;
    }

    /**
     * Intentionally empty hook for the host to report the visible fragment.
     */
    public void onFragmentChanged(Fragment current) {

    }

    public void updateTabs(boolean isLite) {
        this.isLite = isLite;

        // Clearing drops stale entries: switching from a four-tab layout to lite would otherwise
        // leave positions 1 to 3 in place.
        tabClasses.clear();
        int tabNum = 0;
        // Post-increment puts chats at 0 and leaves tabNum at 1 for the next tab.
        tabClasses.put(tabNum++, ChatsFragment.class);
        if (!isLite) {
            User2 user = SessionManager.getInstance().getCurrentUser();
            // With no current user the contacts tab is skipped.
            if (user != null && user.hasContactsAccess()) {
                tabClasses.put(tabNum++, ContactsFragment.class);
            }
            // Both flags default to true when no group exists; both must hold for the calendar
            // tab.
            boolean meetingEnabled = true;
            boolean meetingVisible = true;
            if (CoreSdk.getInstance().getGroupManager().getGroup() != null) {
                meetingEnabled = CoreSdk.getInstance().getGroupManager().getGroup().isMeetingEnabled();
                meetingVisible = CoreSdk.getInstance().getGroupManager().getGroup().isMeetingVisible();
            }
            if (meetingEnabled && meetingVisible) {
                tabClasses.put(tabNum++, CalendarFragment.class);
            }
            // No increment because profile is always last; for example, no contacts access with
            // meetings allowed gives chats 0, calendar 1 and profile 2, so the count is 3.
            tabClasses.put(tabNum, ProfileFragment2.class);
        }
    }
}
