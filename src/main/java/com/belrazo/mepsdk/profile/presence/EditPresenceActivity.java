/*
 * Hosts the presence editing screens in one container. It opens either the presence list or the
 * out-of-office editor, depending on the fragment_index extra, and stacks message editors over
 * them when the listeners ask. Each screen is added rather than replaced, with its own back stack
 * entry. A back stack listener keeps only the top screen visible and finishes the activity once no
 * screen remains. Back presses and each screen's close callback go through onBackPressed, and
 * listeners are re-attached to fragments the FragmentManager restores.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditPresenceActivity extends BaseActivity {

    private static final String presenceListTag = PresenceListFragment.class.getSimpleName();
    private static final String oooEditTag = EditOooFragment.class.getSimpleName();
    private static final String oooMessageTag = OooMessageEditFragment.class.getSimpleName();
    private static final String messageEditTag = PresenceDetailFragment.class.getSimpleName();

    /**
     * Index 0 opens the presence list and 1 opens the out-of-office editor; onCreate reads the
     * extra with 0 as the default.
     */
    public static void start(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", fragmentIndex);
        context.startActivity(intent);
    }

    private final OooMessageEditFragment.Listener messageBackListener =
            new OooMessageEditFragment.Listener() {
                @Override
                public void onClose() {
                    onBackPressed();
                }
            };

    private final PresenceDetailFragment.Listener messageEditBackListener =
            new PresenceDetailFragment.Listener() {
                @Override
                public void onClose() {
                    onBackPressed();
                }
            };

    /**
     * onAdd reuses onEdit with a null message. The editor is added on top with the same enter and
     * exit animations for push and pop, and gets its own back stack entry so Back returns to the
     * out-of-office screen.
     */
    private final EditOooFragment.OooListener oooListener = new EditOooFragment.OooListener() {
        @Override
        public void onClose() {
            onBackPressed();
        }

        @Override
        public void onEdit(final OooMessage message) {
            final OooMessageEditFragment fragment = OooMessageEditFragment.newInstance(message);
            fragment.setListener(messageBackListener);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                    R.anim.translucent_enter, R.anim.translucent_exit);
            transaction.add(R.id.layout_fragment, fragment, oooMessageTag);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void onAdd() {
            onEdit(null);
        }
    };

    /**
     * Same pattern as the out-of-office listener, but it opens PresenceDetailFragment under its
     * own tag.
     */
    private final PresenceListFragment.Listener presenceListListener = new PresenceListFragment.Listener() {
        @Override
        public void onClose() {
            onBackPressed();
        }

        @Override
        public void onAdd() {
            onEdit(null);
        }

        @Override
        public void onEdit(OooMessage message) {
            final PresenceDetailFragment fragment = PresenceDetailFragment.newInstance(message);
            fragment.setListener(messageEditBackListener);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                    R.anim.translucent_enter, R.anim.translucent_exit);
            transaction.add(R.id.layout_fragment, fragment, messageEditTag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {

                // True for any tag other than the four screen tags, including a null tag; those
                // fragments are left out when choosing which screen to show.
                private boolean isDetailTag(String tag) {
                    if (presenceListTag.equals(tag)) {
                        return false;
                    }
                    if (messageEditTag.equals(tag)) {
                        return false;
                    }
                    if (oooEditTag.equals(tag)) {
                        return false;
                    }
                    if (oooMessageTag.equals(tag)) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onBackStackChanged() {
                    FragmentManager manager = getSupportFragmentManager();
                    // Copied so that filtering does not touch the manager's own list.
                    List<Fragment> fragmentList = new ArrayList<>(manager.getFragments());
                    for (Iterator<Fragment> iterator = fragmentList.iterator(); iterator.hasNext(); ) {
                        Fragment fragment = iterator.next();
                        if (isDetailTag(fragment.getTag())) {
                            iterator.remove();
                        }
                    }
                    // An empty list means the last screen was popped, so the activity ends.
                    // Otherwise the last screen is shown and, when there are at least two, the one
                    // under it is hidden. For example, a message editor pushed over the
                    // out-of-office editor is shown while the editor below is hidden, and popping
                    // it shows that editor again.
                    int fragmentCount = fragmentList.size();
                    if (fragmentCount == 0) {
                        EditPresenceActivity.this.finish();
                    } else {
                        Fragment topFragment = fragmentList.get(fragmentCount - 1);
                        if (fragmentCount > 1) {
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.show(topFragment);
                            transaction.hide(fragmentList.get(fragmentCount - 2));
                            transaction.commit();
                        } else {
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.show(topFragment);
                            transaction.commit();
                        }
                    }
                }
            };

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", fragmentManager.getBackStackEntryCount());
        // The first screen was itself added to the back stack, so popping the last entry would
        // leave an empty container; with one entry or none, the activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mep_activity_edit_presence);

        Intent intent = getIntent();
        int interfaceIndex = 0;
        if (intent != null) {
            interfaceIndex = intent.getIntExtra("fragment_index", 0);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // A restored container already holds a fragment, so a new root is added only on a fresh
        // start.
        Fragment fragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        if (fragment == null) {
            String fragmentTag = null;
            if (interfaceIndex == 0) {
                PresenceListFragment presenceListFragment = new PresenceListFragment();
                presenceListFragment.setListener(presenceListListener);
                fragment = presenceListFragment;
                fragmentTag = presenceListTag;
            } else if (interfaceIndex == 1) {
                EditOooFragment oooFragment = new EditOooFragment();
                oooFragment.setListener(oooListener);
                fragment = oooFragment;
                fragmentTag = oooEditTag;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, fragment, fragmentTag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // Restored fragments lose their listeners, which are plain fields, so each known screen
        // type gets the matching listener again.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragmentItem : fragments) {
                if (fragmentItem instanceof PresenceListFragment) {
                    ((PresenceListFragment) fragmentItem).setListener(presenceListListener);
                } else if (fragmentItem instanceof EditOooFragment) {
                    ((EditOooFragment) fragmentItem).setListener(oooListener);
                } else if (fragmentItem instanceof OooMessageEditFragment) {
                    ((OooMessageEditFragment) fragmentItem).setListener(messageBackListener);
                } else if (fragmentItem instanceof PresenceDetailFragment) {
                    ((PresenceDetailFragment) fragmentItem).setListener(messageEditBackListener);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Removed so the FragmentManager no longer calls into this activity's listener.
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
    }
}
