/*
 * Hosts a stack of profile screens in one container. It picks the first screen from the launch
 * intent, then pushes client-profile, edit and presence fragments as their listeners ask. Every
 * screen is added, not replaced, and every add goes on the back stack; the back-stack listener
 * decides which fragment is shown and hides the one below it. The listeners are fields,
 * re-attached in onCreate to fragments restored by the fragment manager. All back and Up callbacks
 * end in onBackPressed.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.edit.EditProfileFragment;
import com.belrazo.mepsdk.profile.presence.PresenceFragment;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity manage fragments of profile detail management, edit conditions, etc.
 */
public class ProfileDetailsActivity extends BaseActivity {
    /**
     * Each fragment kind is tagged with its simple class name. isPoppableTag and the back-stack
     * listener use these tags to decide which fragments they show or hide.
     */
    private final static String userProfileTag = ProfileDetailFragment.class.getSimpleName();
    private final static String editProfileTag = EditProfileFragment.class.getSimpleName();
    private final static String myProfileTag = ProfileFragment.class.getSimpleName();
    private final static String presenceTag = PresenceFragment.class.getSimpleName();
    private final static String clientProfileTag = ClientProfileFragment.class.getSimpleName();

    /**
     * Keys for the launch extras. When an extra is absent, onCreate reads
     * EXTRA_HIDE_CHANGE_PASSWORD as true and the other flags as false.
     */
    private static final String EXTRA_USER = "user";
    private static final String EXTRA_HIDE_CHAT_MEET = "hide_chat_meet";
    private static final String EXTRA_HIDE_EDIT = "hide_edit_button";
    private static final String EXTRA_HIDE_CHANGE_PASSWORD = "hide_change_password";
    private static final String EXTRA_SHOW_EXTERNAL = "show_external";

    /**
     * From the client profile, Back goes through onBackPressed and Edit pushes EditProfileFragment
     * on top with no animation. The new fragment gets the shared edit listener before it is
     * committed.
     */
    private final ClientProfileFragment.ProfileActionListener clientProfileListener = new ClientProfileFragment.ProfileActionListener() {
        @Override
        public void onBackClicked() {
            onBackPressed();
        }

        @Override
        public void onEditClicked() {
            final Fragment fragment = new EditProfileFragment();
            ((EditProfileFragment) fragment).setListener(editProfileListener);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_fragment, fragment, editProfileTag);
            ft.addToBackStack(null);
            ft.commit();
        }
    };
    /**
     * From the own-profile screen, Up goes through onBackPressed and "details" pushes a
     * ClientProfileFragment wired to clientProfileListener.
     */
    private final ProfileFragment.ProfileActions myProfileListener = new ProfileFragment.ProfileActions() {

        @Override
        public void navigateUp() {
            onBackPressed();
        }

        @Override
        public void openProfileDetails() {
            final Fragment fragment = new ClientProfileFragment();
            ((ClientProfileFragment) fragment).setProfileActionListener(clientProfileListener);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.layout_fragment, fragment, clientProfileTag);
            ft.addToBackStack(null);
            ft.commit();
        }
    };
    private final ProfileDetailFragment.ProfileDetailListener userProfileListener = new ProfileDetailFragment.ProfileDetailListener() {
        @Override
        public void onEdit() {
            final Fragment fragment = new EditProfileFragment();
            ((EditProfileFragment) fragment).setListener(editProfileListener);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The same translucent pair is used for both push and pop, so the edit screen enters
            // and leaves the same way.
            ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
            ft.add(R.id.layout_fragment, fragment, editProfileTag);
            ft.addToBackStack(null);
            ft.commit();
        }

        @Override
        public void onBack() {
            onBackPressed();
        }

        @Override
        public void onViewAll() {
            final Fragment fragment = new PresenceFragment();
            ((PresenceFragment) fragment).setListener(presenceListener);
            // The presence screen gets the activity's launch extras as its arguments, so it sees
            // the same user and flag extras.
            fragment.setArguments(getIntent().getExtras());

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit);
            ft.add(R.id.layout_fragment, fragment, presenceTag);
            ft.addToBackStack(null);
            ft.commit();
        }
    };
    private final EditProfileFragment.EditProfileListener editProfileListener = new EditProfileFragment.EditProfileListener() {
        @Override
        public void onProfileSaved() {
            // The snackbar is anchored on the content root. If that view cannot be found, the
            // confirmation is silently skipped.
            View view = findViewById(android.R.id.content);
            if (view == null)
                return;
            SnackbarUtils.makeSnackbarFromRes(view, R.string.Edit_saved, 0);
        }

        @Override
        public void onNavigateBack() {
            onBackPressed();
        }
    };
    private final PresenceFragment.PresenceListener presenceListener = new PresenceFragment.PresenceListener() {

        @Override
        public void onNavigateBack() {
            ProfileDetailsActivity.this.onBackPressed();
        }
    };
    /**
     * Runs after each push or pop. It copies the fragment list and drops every fragment whose tag
     * isPoppableTag accepts, which includes ClientProfileFragment and untagged fragments. For
     * example, [ProfileFragment, ClientProfileFragment, EditProfileFragment] becomes
     * [ProfileFragment, EditProfileFragment]; the edit screen is then shown and the own-profile
     * screen hidden, while the client profile is left as it was. If nothing remains, the activity
     * finishes.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final FragmentManager fm = getSupportFragmentManager();
            final List<Fragment> fragments = new ArrayList<>(fm.getFragments());
            for (Iterator<Fragment> iter = fragments.iterator(); iter.hasNext();) {
                Fragment f = iter.next();
                final String tag = f.getTag();
                if (isPoppableTag(tag)) {
                    iter.remove();
                }
            }
            final int size = fragments.size();
            if (size == 0) {
                finish();
            } else {
                final Fragment lastFrag = fragments.get(size - 1);
                // With two or more remaining, only the top one is shown and the one directly below
                // it is hidden. Fragments further down keep whatever visibility they had.
                if (size > 1) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.show(lastFrag);
                    Fragment preFrag = fragments.get(size - 2);
                    ft.hide(preFrag);
                    ft.commit();
                } else {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.show(lastFrag);
                    ft.commit();
                }
            }
        }
    };

    /**
     * Started from an Application context, there is no task to join, so FLAG_ACTIVITY_NEW_TASK is
     * required. The user is copied into a Parceler-wrapped value object: a UserRelationVO for a
     * UserRelation, otherwise a UserObjectVO. onCreate unwraps these with matching branches.
     */
    public static Intent createIntent(Context from, User2 user) {
        Intent intent = new Intent(from, ProfileDetailsActivity.class);
        if (from instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle extras = new Bundle();
        if (user instanceof UserRelation) {
            UserRelationVO vo = new UserRelationVO();
            vo.copyFrom((UserRelation) user);
            extras.putParcelable(EXTRA_USER, Parcels.wrap(vo));
        } else {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(user);
            extras.putParcelable(EXTRA_USER, Parcels.wrap(vo));
        }
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Create an intent which could hide chat/meet button when viewing profile
     */
    public static Intent createIntentHidingChatMeet(Context from, User2 user,
        boolean hideChatAndMeet) {
        Intent intent = createIntent(from, user);
        intent.putExtra(EXTRA_HIDE_CHAT_MEET, hideChatAndMeet);

        return intent;
    }

    /**
     * Create an intent which could hide chat/meet and edit button when viewing profile
     */
    public static Intent createIntentHidingChatAndEdit(Context from, User2 user,
        boolean hideChatAndMeet, boolean hideEdit) {
        Intent intent = createIntent(from, user);
        intent.putExtra(EXTRA_HIDE_CHAT_MEET, hideChatAndMeet);
        intent.putExtra(EXTRA_HIDE_EDIT, hideEdit);

        return intent;
    }

    /**
     * Create an intent which could show external profile
     */
    public static Intent createExternalIntent(Context from, User2 user) {
        Intent intent = createIntent(from, user);
        // The external flag changes the first screen only when the user is the current user. For
        // anyone else, onCreate ignores it.
        intent.putExtra(EXTRA_SHOW_EXTERNAL, true);

        return intent;
    }

    /**
     * Create an intent which could hide the Change password button when viewing profile
     */
    public static Intent createIntentHidingPassword(Context from, User2 user, boolean hidePassword) {
        Intent intent = createIntent(from, user);
        // The change-password row is hidden by default when this extra is absent, so callers must
        // pass false to show it.
        intent.putExtra(EXTRA_HIDE_CHANGE_PASSWORD, hidePassword);

        return intent;
    }

    /**
     * Returns false only for the user-detail, own-profile, presence and edit tags. Any other tag,
     * including the client-profile tag and null (equals(null) is false), counts as poppable.
     */
    private static boolean isPoppableTag(String tag) {
        if (userProfileTag.equals(tag)) {
            return false;
        }

        if (myProfileTag.equals(tag)) {
            return false;
        }

        if (presenceTag.equals(tag)) {
            return false;
        }

        return !editProfileTag.equals(tag);
    }

    /**
     * Every back and navigate-up callback in this class ends here, so this is the one place that
     * chooses between finishing the activity and calling fm.popBackStack().
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // The first screen added in onCreate is itself a back-stack entry, so a count of one means
        // only the start screen is left. Popping it would leave an empty container, so the
        // activity finishes instead. With the start screen plus an edit screen the count is 2, and
        // Back pops the edit screen.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_profile_detail);

        final FragmentManager fm = getSupportFragmentManager();
        // Registered before any transaction below, so the initial add also passes through the
        // listener. It is removed again in onDestroy.
        fm.addOnBackStackChangedListener(backStackListener);

        // After recreation, the fragment manager restores fragments without their listeners. Each
        // one is matched by type and re-wired to the same field listener used when it was first
        // created.
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof ClientProfileFragment) {
                    ((ClientProfileFragment) fragment).setProfileActionListener(clientProfileListener);
                } else if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).setListener(myProfileListener);
                } else if (fragment instanceof EditProfileFragment) {
                    ((EditProfileFragment) fragment).setListener(editProfileListener);
                } else if (fragment instanceof PresenceFragment) {
                    ((PresenceFragment) fragment).setListener(presenceListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ((ProfileDetailFragment) fragment).setListener(userProfileListener);
                }
            }
        }

        final Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
        // The start screen is built only when the container is empty, which is the first creation;
        // after a recreation the restored fragment is reused. A missing user extra, or an unwrap
        // that returns null, leaves the activity with no fragment.
        if (fragment == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey(EXTRA_USER)) {
                return;
            }

            final Object object = Parcels.unwrap(extras.getParcelable(EXTRA_USER));
            if (object == null) {
                return;
            }

            final boolean showExternalProfile = extras.getBoolean(EXTRA_SHOW_EXTERNAL, false);
            final User2 user;
            // The value-object type matches the one createIntent stored, so the cast follows the
            // same UserRelation-or-not split.
            if (object instanceof UserRelationVO) {
                user = ((UserRelationVO) object).toUserRelation();
            } else {
                user = ((UserObjectVO) object).toUserObject();
            }

            // The own profile with the external flag opens ProfileFragment. Every other case opens
            // ProfileDetailFragment with the three hide flags, where hideChangePassword defaults
            // to true.
            if (user.isMyself() && showExternalProfile) {
                final Fragment f = new ProfileFragment();
                ((ProfileFragment) f).setListener(myProfileListener);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.layout_fragment, f, myProfileTag);
                ft.addToBackStack(null);//allow back pressed.
                ft.commit();
            }
            else {
                final boolean hideChatAndMeet = extras.getBoolean(EXTRA_HIDE_CHAT_MEET, false);
                final boolean hideEdit = extras.getBoolean(EXTRA_HIDE_EDIT, false);
                final boolean hideChangePassword = extras.getBoolean(EXTRA_HIDE_CHANGE_PASSWORD, true);
                final Fragment f = ProfileDetailFragment.newInstance(user, hideChatAndMeet, hideEdit, hideChangePassword);
                ((ProfileDetailFragment) f).setListener(userProfileListener);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.layout_fragment, f, userProfileTag);
                ft.addToBackStack(null);//allow back pressed.
                ft.commit();
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        final FragmentManager fm = getSupportFragmentManager();
        // Undoes the registration made in onCreate.
        fm.removeOnBackStackChangedListener(backStackListener);
    }
}
