/*
 * Runs the new-conversation flow as a stack of fragments in one container. It starts with a
 * contact list: tapping a contact creates a private chat, while create-project pushes a
 * participant picker, Next pushes a project-name page, and Start creates a group chat from both. A
 * back-stack listener shows the top page, hides the one below, rebuilds the toolbar menu for that
 * page and finishes the activity when the stack empties. projectName, groupFragment,
 * projectNameFragment and searchMenuItem carry state between the menu, the click handlers and the
 * fragments. A local broadcast with action_close_activity also finishes the screen.
 */
package com.belrazo.mepsdk.internal.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.CreateGroupChat;
import com.belrazo.mepsdk.domain.CreatePrivateChat;
import com.belrazo.mepsdk.domain.GroupChatRequest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.newchat.ContactsFragment;
import com.belrazo.mepsdk.newchat.ContactsListFragment;
import com.belrazo.mepsdk.newchat.GroupFragment;
import com.belrazo.mepsdk.newchat.ProjectNameFragment;
import com.belrazo.mepsdk.newchat.ProjectNameView;
import com.belrazo.mepsdk.newchat.ProjectParticipantsFragment;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.util.ContactUtils;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CreateChatActivity extends BaseActivity implements LandingView, View.OnClickListener,
        GroupFragment.Listener, ContactsListFragment.Listener {

    private static final String TAG = CreateChatActivity.class.getSimpleName();

    private LandingPresenter presenter;

    private Toolbar toolbar;
    private Drawable closeIcon;
    private ContactsListFragment contactsFragment;
    private MenuItem searchMenuItem;

    private ProjectNameView projectNameFragment;
    private String projectName = "";
    private BrandingTextView nextButton;
    private BrandingTextView startButton;
    private GroupFragment groupFragment;

    /**
     * Any local broadcast with this action finishes the screen from outside. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceStare) {
        super.onCreate(savedInstanceStare);

        super.setContentView(R.layout.wl_activity_create_chat);

        IntentFilter filter = new IntentFilter("action_close_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.new_conversation);

        // The contact list is added only when the container is empty. contactsFragment is set only
        // in this branch, which is why every use of it is null-checked.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            ContactsFragment fragment = new ContactsFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, fragment);
            // Putting the first page on the back stack lets Back pop it too. The back-stack
            // listener then sees no fragments and finishes the activity.
            transaction.addToBackStack(ContactsFragment.TAG);
            transaction.commit();

            fragment.setListener(this);
            contactsFragment = fragment;
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                // Copies the list and treats its last entry as the top page. Example: with
                // contacts, participants and name added, count is 3, so the name page is shown and
                // participants hidden. Popping back gives count 2, which shows participants and
                // hides contacts.
                List<Fragment> fragments = new ArrayList<>(fm.getFragments());
                int count = fragments.size();
                if (count == 0) {
                    finish();
                } else {
                    Fragment last = fragments.get(count - 1);
                    if (count > 1) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.show(last);
                        Fragment previous = fragments.get(count - 2);
                        transaction.hide(previous);
                        transaction.commit();
                    } else {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.show(last);
                        transaction.commit();
                    }
                    // Rebuilds the toolbar for the new top page through onCreateOptionsMenu.
                    invalidateOptionsMenu();

                    if (last instanceof ContactsFragment) {
                        // Back at the contact list, any project name typed earlier is discarded.
                        projectName = "";
                    }
                }
            }
        });

        // The presenter lives for the activity: it is attached here, detached when the window goes
        // away and cleaned up in onDestroy.
        presenter = new LandingPresenterImpl();
        presenter.initialize(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Removes any HUD left by a chat request still in flight.
        ProgressHud.dismissFor(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinished() {
        //ignored
    }

    @Override
    public void collapseActionView() {
        // Collapses the search only when it is expanded. Fragments call this through their
        // listener interfaces.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drops everything the superclass saved, fragment state included. A recreated activity
        // therefore begins again at the contact list instead of restoring the page stack.
        outState.clear();
    }

    private void createPrivateChat(ContactInfo contactInfo) {
        // A null contact is ignored, and no HUD is shown.
        if (contactInfo != null) {
            ProgressHud.show(this);
            CreatePrivateChat createPrivateChat = new CreatePrivateChat(new ApiCallback<String>() {
                @Override
                public void onCompleted(String binderId) {
                    Log.e(TAG, "CreatePrivateChat: success");
                    ProgressHud.dismiss2();
                    finish();
                    MEPClient.openChat(binderId, 0L, null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", errorCode, message);
                    // On failure only the HUD is cleared, and the user stays on the contact list.
                    ProgressHud.dismiss2();
                }
            });
            createPrivateChat.run(contactInfo.getUserObject());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first because invalidateOptionsMenu calls this method again on every
        // back-stack change.
        menu.clear();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.size() == 0) {
            // With no fragments there is nothing to show, and returning false displays no menu.
            return false;
        }

        Fragment fragment = fragments.get(fragments.size() - 1);
        if (fragment instanceof ContactsFragment) {
            // Saves the toolbar's original navigation icon once, before the close icon replaces
            // it. The project-name branch puts that saved icon back.
            if (closeIcon == null) {
                closeIcon = toolbar.getNavigationIcon();
            }
            toolbar.setNavigationIcon(R.drawable.ic_close);
            setTitle(R.string.new_conversation);
            getMenuInflater().inflate(R.menu.menu_search, menu);

            searchMenuItem = menu.findItem(R.id.menu_item_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // Remove the underline of the search edit text.
            View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackground(null);
            }
            searchView.setQueryHint(getString(R.string.Search));
            // Each keystroke filters the contact list. A submit is consumed and does nothing
            // further.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String filterStr) {
                    if (contactsFragment != null) {
                        contactsFragment.filter(filterStr);
                    }
                    return true;
                }
            });
            searchMenuItem.setChecked(true);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                // While search is open, the contact pages stop paging and the toolbar loses its
                // shadow; collapsing restores both. setElevation exists only from Lollipop, hence
                // the version checks.
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (contactsFragment != null) {
                        contactsFragment.setSearchMode(true);
                    }
                    if (contactsFragment != null) {
                        contactsFragment.setPagingEnabled(false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbar.setElevation(0);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (contactsFragment != null) {
                        contactsFragment.setSearchMode(false);
                    }
                    if (contactsFragment != null) {
                        contactsFragment.setPagingEnabled(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation_height));
                    }
                    return true;
                }
            });
        } else if (fragment instanceof ProjectParticipantsFragment) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            setTitle(R.string.Project_Participants);

            getMenuInflater().inflate(R.menu.menu_create_group_project, menu);

            // The Next action view sends its clicks to onClick, which matches them by the id
            // action_view_next.
            MenuItem nextItem = menu.findItem(R.id.menu_item_next);
            View nextView = nextItem.getActionView();
            if (nextView != null) {
                nextView.setOnClickListener(this);
                nextButton = (BrandingTextView) nextView.findViewById(R.id.tv_next);
                nextButton.setEnabled(true);
            }

            searchMenuItem = menu.findItem(R.id.menu_item_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setQueryHint(getString(R.string.Search));
            // Remove the underline of the search edit text.
            View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackground(null);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String filterStr) {
                    if (groupFragment != null) {
                        groupFragment.filter(filterStr);
                    }
                    return true;
                }
            });
            // Next is hidden while participants are being searched and comes back on collapse.
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (groupFragment != null) {
                        groupFragment.setSearchMode(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbar.setElevation(0);
                    }
                    nextItem.setVisible(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (groupFragment != null) {
                        groupFragment.setSearchMode(false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation_height));
                    }
                    nextItem.setVisible(true);
                    return true;
                }
            });
        } else if (fragment instanceof ProjectNameFragment) {
            setTitle(R.string.Project_Name);
            toolbar.setNavigationIcon(closeIcon);
            getMenuInflater().inflate(R.menu.menu_create_project, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_item_start);
            View customView = menuItem.getActionView();
            if (customView != null) {
                customView.setOnClickListener(this);
                startButton = (BrandingTextView) customView.findViewById(R.id.tv_start);
                if (startButton != null) {
                    // Start is enabled only when a project name has been kept. The button
                    // therefore reflects earlier typing whenever this menu is rebuilt, and an
                    // empty name leaves it disabled.
                    startButton.setEnabled(!TextUtils.isEmpty(projectName));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation_height));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back: it pops one page, and popping the last page finishes the activity
        // through the back-stack listener.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_view_next) {
            if (groupFragment != null) {
                List<ContactInfo> selectedContacts = groupFragment.getSelectedContacts();
                if (selectedContacts != null) {
                    // Passes the selected participants to the new name page, plus the name kept so
                    // far under the key data. A null selection adds no page.
                    Fragment fragment = ProjectNameFragment.newInstance(selectedContacts);
                    fragment.getArguments().putString("data", projectName);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.layout_fragment, fragment, ProjectNameFragment.TAG);
                    transaction.addToBackStack(ProjectParticipantsFragment.TAG);
                    transaction.commit();
                    projectNameFragment = (ProjectNameFragment) fragment;
                    // Each validity change copies the current name into projectName, so the Start
                    // button and any rebuilt menu match what was typed.
                    projectNameFragment.setListener(new ProjectNameView.Listener() {
                        @Override
                        public void onValidityChanged(boolean valid) {
                            projectName = projectNameFragment.getProjectName();
                            if (startButton != null) {
                                startButton.setEnabled(valid);
                            }
                        }
                    });
                }
            }
        } else if (v.getId() == R.id.action_view_start) {
            if (groupFragment != null) {
                List<ContactInfo> selectedContacts = groupFragment.getSelectedContacts();
                // This local name shadows the field. It is trimmed only for the emptiness check,
                // so a name of only spaces sends nothing, while a padded name is sent as typed.
                String projectName = projectNameFragment.getProjectName();
                if (!TextUtils.isEmpty(projectName.trim())) {
                    GroupChatRequest request = new GroupChatRequest();
                    request.setName(projectName);
                    request.setMembers(ContactUtils.toMemberList(selectedContacts));
                    createGroupConversation(request);
                }
                // Cleared whether or not a request was sent.
                this.projectName = "";
            }
        }
    }

    private void createGroupConversation(GroupChatRequest request) {
        ProgressHud.show(this);
        // On success the screen finishes before OpenChat opens the new conversation.
        CreateGroupChat createGroupChat = new CreateGroupChat(new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                Log.e(TAG, "createGroupConversation: success");
                ProgressHud.dismiss2();
                finish();
                new OpenChat(CreateChatActivity.this, null).openChat(userBinder);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createGroupConversation: errorCode={}, errorMsg={}", errorCode, message);
                ProgressHud.dismiss2();
                // A screen left or rotated away while the request ran has no window for the dialog.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(CreateChatActivity.this);
                int titleResId;
                int messageResId;
                int buttonTextResId;
                // Code 104 gets the no-connection message and every other code gets the generic
                // retry message; both dialogs have a single OK button.
                switch (errorCode) {
                    case 104:
                        titleResId = R.string.No_Internet_Connection;
                        messageResId = R.string.Please_try_again_once_you_have_a_network_connection;
                        buttonTextResId = R.string.OK;
                        break;
                    default:
                        titleResId = R.string.Something_went_wrong;
                        messageResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                        buttonTextResId = R.string.OK;
                        break;
                }
                builder.setTitle(titleResId)
                        .setMessage(messageResId)
                        .setPositiveButton(buttonTextResId, null);
                builder.show();
            }
        });
        createGroupChat.run(request);
    }

    @Override
    public void onConversationCreated(UserBinder userBinder) {
        new OpenChat(CreateChatActivity.this, null).openChat(userBinder);
        finish();
    }

    @Override
    public void onInviteClientClick(View view) {
        startActivity(SendInvitationActivity.newIntent(this));
    }

    @Override
    public void onCreateProjectClick(View view) {
        // Pushes the participant picker on top of the contact list and keeps it as groupFragment,
        // which the Next and Start clicks read.
        Fragment fragment = ProjectParticipantsFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.layout_fragment, fragment, ProjectParticipantsFragment.TAG);
        transaction.addToBackStack(ProjectParticipantsFragment.TAG);
        transaction.commit();
        groupFragment = (ProjectParticipantsFragment) fragment;
        // This listener only collapses an open search.
        groupFragment.setListener(new GroupFragment.Listener() {
            @Override
            public void onFinished() {
                //ignored
            }

            @Override
            public void collapseActionView() {
                if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                    searchMenuItem.collapseActionView();
                }
            }
        });
    }

    @Override
    public void onSocialClick(View view) {
        startActivity(CreateSocialChannelActivity.newIntent(this, null, false));
    }

    @Override
    public void onContactClick(ContactInfo contactInfo) {
        createPrivateChat(contactInfo);
    }
}
