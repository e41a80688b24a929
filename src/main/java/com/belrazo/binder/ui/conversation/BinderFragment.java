/*
 * Shows one binder as a tabbed screen: chat, files and to-do tabs, plus any extra tabs that the
 * binder's ChatController supplies, each as a child fragment that is created once and then hidden
 * or shown. A ConversationPresenter, created in onCreate and replaced when an ActivityItem event
 * switches binders, does the uploads, lookups and meet actions, and calls back through the
 * ConversationView methods. Entry clicks go through permission requests to pickers, cameras and
 * editors. Their results come back through onActivityResult and ResultDispatcher and become
 * presenter uploads into the argument folder when the request came from the files tab. Requests to
 * open a feed, page, file or to-do by id are queued until finishView marks the data ready. Icepick
 * keeps the selected tab across recreation.
 */
package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.core.agent.AgentActivity;
import com.belrazo.binder.core.agent.AgentStats;
import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.selectbinder.SelectBinderFragment;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.activity.ActivityItem;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.fileimport.FileImportFragment;
import com.belrazo.binder.fileimport.RepositoryListFragment;
import com.belrazo.binder.core.flow.FlowLauncher;
import com.belrazo.binder.location.LocationPickerFragment;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.IntentActions;
import com.belrazo.binder.ui.app.AppSettings;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailFragment2;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.calendar.ScheduleMeetFragment;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.todo.TodoPagerFragment;
import com.belrazo.binder.ui.todo.add.AddTodoFragment;
import com.belrazo.binder.ui.todo.detail.comment.CommentsFragment;
import com.belrazo.binder.ui.todo.list.TodoListView;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.CameraIntents;
import com.belrazo.binder.ui.util.ContactVcardUtil;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.GalleryLauncher;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.ResultDispatcher;
import com.belrazo.binder.ui.util.StorageLauncher;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util.ContactUtils;
import com.belrazo.binder.ui.webclip.WebClipLauncher;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;

import icepick.Icepick;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BinderFragment extends BasePresenterFragment<ConversationEventListener> implements ConversationView,
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, ResultDispatcher.ResultMessageHandler, FileImportFragment.Callback,
        BaseActivity.ItemChangeListener, ActionBarProvider,
        TodoConversationListener, TodoController.TodoDetailActionListener {


    /**
     * Read from the UserBinderVO argument in onCreate and replaced in switchToNewBinder2. Its
     * board id scopes navigation, new entities and the ChatController lookup.
     */
    protected UserBinder binder;

    /**
     * Each tab fragment is created at most once by createTabFragment and kept here. After
     * recreation onCreate takes them back from the child FragmentManager by tag.
     */
    private ChatFragment chatFragment;
    private TodoPagerFragment todoFragment;
    private FilesFragment filesFragment;

    /**
     * Set while the import-in-progress alert is shown. It clears itself when that alert is
     * dismissed, so showEmpty only dismisses an alert that is still open.
     */
    private MXAlertDialog.AlertCallback importDialog = null;

    /**
     * Index into the radio group: 0 chat, 1 files, 2 to-do, 3 and up extra tabs. It is
     * package-private so BinderFragment$$Icepick can read and write it.
     */
    int mSelectedTab = 0;
    /**
     * The tab fragment that is visible now. switchTab hides it before it shows or adds the next
     * one.
     */
    private Fragment currentFragment;

    /**
     * Saved and restored by Icepick together with the selected tab.
     */
    String mCurrentFragmentTag;

    /**
     * A to-do taken from the BinderTodoVO argument. hideProgress3 opens its detail, but only when
     * openTodoDetail is true.
     */
    private TodoItem2 pendingTodo = null;
    private Boolean openTodoDetail = true;
    /**
     * Ids asked for before finishView set dataReady. finishView replays each one, and each
     * open*ById method clears its own field once the data is ready.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingFileId = null;
    private String pendingTodoId = null;

    private RadioGroup tabGroup;
    private RadioButton chatTabButton;
    private RadioButton filesTabButton;
    private RadioButton todoTabButton;

    private View contentView;

    private ChatConfig chatConfig;
    private ChatControllerImpl chatController;
    /**
     * Controls whether the to-do tab is visible. onTodoAvailable sets it and updateTabVisibility
     * applies it.
     */
    private boolean todoEnabled;
    /**
     * False until finishView runs. Until then, the open*ById methods only queue their id.
     */
    private boolean dataReady = false;

    /**
     * Adds one radio button per extra ChatTab after the three built-in tabs, so extra tab N sits
     * at child index 3+N. The button's tag_key_1 holds the ChatTab, which createTabFragment and
     * getTabFragmentTag read back.
     */
    private void addExtraTabs() {
        if (chatController == null || chatController.getExtraTabs() == null || chatController.getExtraTabs().isEmpty()) {
            return;
        }
        List<ChatController.ChatTab> chatTabs = chatController.getExtraTabs();
        for (ChatController.ChatTab chatTab : chatTabs) {
            // A tab whose title resource id is 0 falls back to the generic "Other" string.
            int titleResId = R.string.Other;
            if (chatTab.getTitleResId() != 0) {
                titleResId = chatTab.getTitleResId();
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            RadioButton button = (RadioButton) inflater.inflate(R.layout.layout_binder_tabbutton, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;

            button.setText(titleResId);
            button.setLayoutParams(params);
            // onCheckedChanged adds this tag value to the child's position, so a 0 here makes the
            // switched index equal the button's position in the group.
            button.setTag(0);
            //save the chat tab
            button.setTag(R.id.tag_key_1, chatTab);
            if(tabGroup != null) {
                tabGroup.addView(button);
            }
        }

        // Gives every child, built-in buttons included, zero width and weight 1, so all tabs share
        // the row equally. Example: with three built-in tabs and two extra ones, each takes a
        // fifth.
        if (chatTabs != null && !chatTabs.isEmpty()) {
            for (int i = 0; i < tabGroup.getChildCount(); i++) {
                View buttonView = tabGroup.getChildAt(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.gravity = Gravity.CENTER;
                buttonView.setLayoutParams(params);
            }
            tabGroup.invalidate();
        }
    }

    /**
     * The target-view argument picks the starting tab on a fresh start. It gives 0 (chat) when
     * there are no arguments or the key is absent.
     */
    private int getTargetViewTab() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    /**
     * Gives the fragment for a tab index, creating and caching the built-in ones on first use. It
     * returns null for an index with no built-in tab and no ChatTab-tagged button.
     */
    private Fragment createTabFragment(int tabIndex) {
        Fragment fragment = null;
        switch (tabIndex) {
            case 0:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle args = getArguments();
                    // A non-numeric pending feed id is handed to the new chat fragment as a
                    // BinderFeedVO in its arguments and then cleared. A numeric id stays pending
                    // for openFeedById, which scrolls to it by sequence.
                    if (pendingFeedId != null && !isNumericId(pendingFeedId)) {
                        BinderFeedVO feedVO = new BinderFeedVO();
                        feedVO.setItemId(pendingFeedId);
                        feedVO.setObjectId(binder.getBoardId());
                        args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(args);
                    Log.i("BinderFragment", "First time to init chat fragment");
                }
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case 1:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    // The files and to-do tabs get this fragment's own arguments Bundle, so they
                    // see the same binder and folder entries.
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case 2:
                if (todoFragment == null) {
                    todoFragment = new TodoPagerFragment();
                    todoFragment.setArguments(getArguments());
                }
                // The to-do pager builds its list fragment later. When the list is not there yet,
                // handler message 0 retries every 500 ms until the item-change listener can be
                // attached.
                if (todoFragment.getTodoListFragment() == null) {
                    handler.sendEmptyMessageDelayed(0, 500);
                } else {
                    todoFragment.getTodoListFragment().setItemChangeListener(this);
                }
                todoFragment.setUserVisibleHint(true);
                fragment = todoFragment;
                break;
            default:
                // Extra tabs are not cached here. The fragment comes from the ChatTab stored on
                // the radio button at that child index.
                RadioButton checkedButton = (RadioButton) tabGroup.getChildAt(tabIndex);
                if (checkedButton != null && checkedButton.getTag(R.id.tag_key_1) != null && checkedButton.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab chatTab = (ChatController.ChatTab) checkedButton.getTag(R.id.tag_key_1);
                    fragment = chatTab.getFragment();
                }
                break;
        }
        return fragment;
    }

    /**
     * Tags are class simple names. switchTab adds new fragments under the same simple name, so
     * findFragmentByTag finds an added tab again on the next switch and after recreation.
     */
    private String getTabFragmentTag(int tabIndex) {
        String tag = null;
        switch (tabIndex) {
            case 0:
                tag = ChatFragment.class.getSimpleName();
                break;
            case 1:
                tag = FilesFragment.class.getSimpleName();
                break;
            case 2:
                tag = TodoPagerFragment.class.getSimpleName();
                break;
            default:
                RadioButton checkedButton = (RadioButton) tabGroup.getChildAt(tabIndex);
                if (checkedButton != null && checkedButton.getTag(R.id.tag_key_1) != null && checkedButton.getTag(R.id.tag_key_1) instanceof ChatController.ChatTab) {
                    ChatController.ChatTab chatTab = (ChatController.ChatTab) checkedButton.getTag(R.id.tag_key_1);
                    tag = chatTab.getFragment().getClass().getSimpleName();
                }
                break;
        }
        return tag;
    }

    /**
     * Gives the folder stored by onEntryClicked or passed in by the caller, or null when the key
     * is absent. The fragment must have an arguments Bundle.
     */
    private BinderFolder getBinderFolderArg() {
        return (super.getArguments().containsKey("BinderFolderVO"))
                ? ((BinderFolderVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFolderVO"))).toBinderFolder()
                : null;
    }

    /**
     * "FILES" here makes uploads go into the argument folder. Any other value, or null, passes a
     * null folder to the presenter.
     */
    private String getRequestFrom() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("REQUEST_FROM");
    }

    /**
     * Routes media results from ResultDispatcher. Only what 1012 is handled, and arg1 picks the
     * handler: 4 picked video, 5 taken video, 1 or 6 taken photo, 2 photo list, 8 location.
     * msg.obj is cast to the type that handler expects, and other arg1 values are dropped.
     */
    private void dispatchMediaResult(Message msg) {
        if (msg.what == 1012) {
            if (msg.getData() != null) {
                int type = msg.arg1;
                if (type == 4) {
                    handleVideos((MediaPickResult.VideoItem) msg.obj);
                } else if (type == 5) {
                    handleTakenVideo((MediaPickResult.VideoItem) msg.obj);
                } else if (type == 1 || type == 6) {
                    handleTakenPhoto((MediaPickResult.PhotoItem) msg.obj);
                } else if (type == 2) {
                    handlePhotos((List<MediaPickResult.PhotoItem>) msg.obj);
                } else if (type == 8) {
                    handleGeoLocation((MediaPickResult.PhotoItem) msg.obj);
                }
            }
        }
    }

    /**
     * An ACD binder never allows adding files, whatever the chat config says. Otherwise the
     * config's flag decides, and with no config files are allowed.
     */
    private boolean canAddFile() {
        if (binder != null && binder.isAcd()) {
            return false;
        }
        if (chatConfig != null) {
            return chatConfig.isAddFileEnabled();
        }
        return true;
    }

    /**
     * Opens SelectBinderFragment with action 121, showing files and the current binder but no
     * create option. It passes on the current UserBinderVO and BinderFolderVO parcelables from
     * this fragment's arguments unchanged.
     */
    private void openSelectBinder() {
        if (binder == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getBoardId());
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", true);

        args.putBoolean("show_binder_directly", true);
        args.putInt("action_id", 121);

        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        args.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));

        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
    }

    /**
     * Checking a radio button fires onCheckedChanged, which calls switchTab, so this both marks
     * and shows the tab. An extra-tab index is used only when that child exists. Example:
     * mSelectedTab 4 with four children (indices 0–3) checks nothing.
     */
    private void selectInitialTab() {
        Log.i("BinderFragment", "The initial selected tab is: {}", mSelectedTab);
        if (mSelectedTab == 1) {
            filesTabButton.setChecked(true);
        } else if (mSelectedTab == 0) {
            chatTabButton.setChecked(true);
        } else if (mSelectedTab == 2) {
            todoTabButton.setChecked(true);
        } else if (mSelectedTab >= 3 && tabGroup.getChildCount() > mSelectedTab) {
            RadioButton checkedButton = (RadioButton) tabGroup.getChildAt(mSelectedTab);
            checkedButton.setChecked(true);
        }
    }

    /**
     * True only for one or more ASCII digits, so null, "", "12a" and "-5" are all false. Numeric
     * ids are treated as item sequences and other ids as object ids.
     */
    private boolean isNumericId(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        return id.matches("[0-9]+");
    }

    /**
     * Pickers are started from the parent fragment when this one is nested, and from this fragment
     * otherwise.
     */
    private Fragment getHostFragment() {
        Fragment parentFragment = getParentFragment();
        return (parentFragment == null) ? this : parentFragment;
    }

    private void handleGeoLocation(MediaPickResult.PhotoItem location) {
        Log.d("BinderFragment", "onGeoLocation()");
        if (location == null) {
            Log.e("BinderFragment", "Invalid parameters location=" + location);
            return;
        }

        // The location upload also gets an address string that FileUtils.getLocationAddress
        // resolves from the location.
        BinderFolder folder = null;

        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolderArg();
        }
        String path = FileUtils.getLocationAddress(location, getActivity());
        if (null != presenter) {
            presenter.uploadLocation(location, folder, path);
        }
    }

    private void handlePhotos(List<MediaPickResult.PhotoItem> pics) {
        Log.d("BinderFragment", "onPickPhotos()");

        if (pics == null) {
            Log.e("BinderFragment", "Invalid parameters pics=" + pics);
            return;
        }

        BinderFolder folder = null;

        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolderArg();
        }

        // One photo goes through the single-photo upload. Any other count, including an empty
        // list, goes through the batch upload.
        if (pics.size() == 1) {
            MediaPickResult.PhotoItem pic = pics.get(0);
            if (null != presenter) {
                presenter.uploadPhoto(pic, folder);
            }
        } else {
            if (null != presenter) {
                presenter.uploadPhotos(pics, folder);
            }
        }
    }

    private void handleVideos(MediaPickResult.VideoItem video) {
        if (video == null) {
            return;
        }

        Log.d("BinderFragment", "onPickVideos() - succeed");
        BinderFolder folder = null;

        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolderArg();
        }

        if (null != presenter) {
            presenter.uploadVideo(video, folder);
        }
    }

    private void handleTakenPhoto(MediaPickResult.PhotoItem pic) {
        // Clears the capturing flag that takePhoto2 set, before the null check, so the flag is
        // reset even when the camera returned nothing.
        AppUtils.setMediaCapturing(false, getActivity());

        if (pic == null) {
            return;
        }

        Log.d("BinderFragment", "onTakePhoto() succeed");
        BinderFolder folder = null;

        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolderArg();
        }
        if (null != presenter) {
            presenter.uploadPhoto(pic, folder);
        }
    }

    private void handleTakenVideo(MediaPickResult.VideoItem video) {
        // Resets the capturing flag set by takeVideo2, even when no video came back.
        AppUtils.setMediaCapturing(false, getActivity());

        if (video == null) {
            return;
        }
        Log.d("BinderFragment", "onTakeVideo() succeed");
        BinderFolder folder = null;

        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            folder = getBinderFolderArg();
        }

        if (null != presenter) {
            presenter.uploadVideo(video, folder);
        }
    }

    /**
     * Each *2 launcher asks for a permission under its own request code and starts the picker from
     * the callback. The callback ignores its requestCode argument.
     */
    private void openLocation2() {
        Log.d("BinderFragment", "openLocation()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20180,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        // Request code 10 goes to the host fragment, so the picked location comes
                        // back to whichever fragment started it.
                        UiUtils.startFragmentForResult(getActivity(), getHostFragment(), 10, ActivityNavigator.getActivityClass(8), LocationPickerFragment.class.getName(), null, null);
                    }
                });
    }

    private void pickPhotos2(boolean singleSelection) {
        Log.d("BinderFragment", "pickPhotos()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20151,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        // The single-selection flag comes from the caller. onEntryClicked passes
                        // false only when the app-in-container feature is on.
                        GalleryLauncher.pickPhotos(getHostFragment(), 12, singleSelection);
                    }
                });
    }

    private void pickVideos2() {
        Log.d("BinderFragment", "pickVideos()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20152,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        GalleryLauncher.pickVideos(getHostFragment(), 5, false);
                    }
                });
    }

    private void scanDoc2() {
        Log.d("BinderFragment", "scanDoc()");

        final Context hostContext = getActivity();
        if (hostContext == null) {
            return;
        }

        mPermissionHelper.requestPermission(hostContext, 20290,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        Intent intent = new Intent(hostContext, DocScanActivity.class);
                        // The scanner is started from this fragment itself with code 2012.
                        // onActivityResult reads the created file name from the result and uploads
                        // it.
                        startActivityForResult(intent, 2012);
                    }
                });
    }

    private void clipBinder() {
        final Context hostContext = getActivity();
        if (hostContext == null) {
            return;
        }

        mPermissionHelper.requestPermission(hostContext, 20140,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        // No binder clip starts while a live meet is in progress. A device without
                        // a front camera (id -1) gets only a log entry.
                        if (LiveMeetManager.isMeetInProgress()) {
                            MXAlertDialog.showAlert(BinderAppManager.getAppContext(),
                                    BinderAppManager.getLocalizedString(R.string.Concurrent_Audio_Device), null);
                        } else {
                            Log.d("BinderFragment", "all permission already granted, prepare binder clip...");
                            if (MXCamerasUtil.getFrontCameraId() == -1) {
                                Log.i("BinderFragment", "no camera can do binder clip...");
                                return;
                            }
                            ActivityNavigator.navigateToBinderClipAtPageView2(hostContext, binder, getBinderFolderArg());
                        }
                    }
                });
    }

    /**
     * The old presenter is detached and cleaned up before it is replaced, so it stops calling back
     * into this view. The arguments, the global current binder and the opened-binder id for
     * notifications are then pointed at the new binder, and the new presenter is registered with
     * ConversationEventRouter.
     */
    private void switchToNewBinder2(UserBinder workspace) {
        Log.d("BinderFragment", "switchToNewBinder()");

        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        binder = workspace;
        // change the UserBinder argument
        if (getArguments() != null) {
            // Rewriting the argument means later reads of getUserBinderArg and openSelectBinder
            // see the new binder, not the one the fragment started with.
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(workspace)));
        }

        BinderAppManager.getInstance().setCurrentBinder(workspace);

        BinderNotificationManager.getInstance().setOpenedBinderId(
                binder.getBoardId());

        presenter = new ConversationPresenter();
        presenter.initialize(binder);
        presenter.attachView(this);
        ConversationEventRouter.setListener(this.presenter);
    }

    /**
     * A position of -1 is ignored.
     */
    private void switchTab(int newTabPos) {
        if (newTabPos == -1) {
            return;
        }

        UiUtils.hideKeyboard(getActivity());

        mSelectedTab = newTabPos;
        Log.i("BinderFragment", "Switch to tab: {}", newTabPos);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String tag = getTabFragmentTag(newTabPos);
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }

        // A fragment already added under the tab's tag is shown again and keeps its state.
        // Otherwise createTabFragment supplies one, which is added to the content container under
        // its class simple name.
        Fragment newFragment = fm.findFragmentByTag(tag);
        Fragment createdFragment = newFragment;
        if (newFragment != null && newFragment.isAdded()) {
            if (newFragment.isAdded()) {
                ft.show(newFragment);
            }
        } else {
            createdFragment = createTabFragment(newTabPos);
            ft.add(R.id.content_container, createdFragment, createdFragment.getClass().getSimpleName());
        }
        currentFragment = createdFragment;
        // commitAllowingStateLoss lets a tab switch that happens after onSaveInstanceState go
        // through, where commit would throw IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    private void takePhoto2() {
        Log.d("BinderFragment", "takePhoto()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20170,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        // Marks media capture as running before the camera starts.
                        // handleTakenPhoto clears the mark when the result arrives.
                        AppUtils.setMediaCapturing(true, getActivity());
                        CameraIntents.takePicture(getHostFragment(), 3);
                    }
                });
    }

    private void takeVideo2() {
        Log.d("BinderFragment", "takeVideo()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20171,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        AppUtils.setMediaCapturing(true, getActivity());
                        CameraIntents.startVideoCapture(getHostFragment(), 6);
                    }
                });
    }

    /*************************************************************/
    /*  Handler                                                  */
    /*************************************************************/
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // retry until the todo list fragment is available
                    if (todoFragment != null && todoFragment.getTodoListFragment() != null) {
                        todoFragment.getTodoListFragment().setItemChangeListener(BinderFragment.this);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after onViewCreated has bound the buttons. The files tab hides whenever canAddFile
     * is false.
     */
    private void updateTabVisibility() {
        todoTabButton.setVisibility(this.todoEnabled ? View.VISIBLE : View.GONE);
        filesTabButton.setVisibility(canAddFile() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMenu() {
        // A local broadcast of ACTION_BINDER_UPDATED is the only effect.
        Intent updateMenuIntent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateMenuIntent);
    }

    @Override
    public void showProgress2() {
        // A chat-delete listener on the controller takes the event instead of this screen. Without
        // one, the host activity is finished if it is still valid.
        if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        } else {
            if (AppUtils.isActivityValid(getActivity())) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void showDialog() {
        if (AppUtils.isActivityValid(getActivity())) {
            getActivity().finish();
        }
    }

    /**
     * Runs when the presenter's data has loaded. It selects the starting tab, then opens the
     * pending to-do's detail unless the arguments turned that off.
     */
    @Override
    public void hideProgress3() {
        selectInitialTab();
        if (pendingTodo != null && openTodoDetail) {
            openBinderItem(pendingTodo);
        }
    }

    /**
     * Returns true only if a visible to-do detail was found and hidden with the slide-down
     * animation.
     */
    public boolean dismissTodoDetail() {
        Fragment todoDetailF = DialogUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoDetailF != null && !todoDetailF.isHidden()) {
            DialogUtils.hideFragment(getChildFragmentManager(), todoDetailF, R.anim.push_bottom_out);
            return true;
        }

        return false;
    }

    @Override
    public void openTodoComments(TodoItem2 todo) {
        Bundle args = new Bundle();
        args.putString("todo_id", todo.getId());
        args.putString("todo_object_id", todo.getObjectId());
        args.putString("binder_id", todo.getBinderId());
        // The comments screen opens with the keyboard closed.
        args.putBoolean("openKeyboard", false);
        UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), CommentsFragment.class.getName(), args);
    }

    /**
     * Chat collapses its panels and files handles back inside its own tab. The to-do detail check
     * runs for every tab, so one press can do both, and the result is true if anything used the
     * press.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (mSelectedTab == 0) {
            if (chatFragment != null && chatFragment.collapsePanels()) {
                handled = true;
            }
        } else if (mSelectedTab == 1) {
            if (filesFragment != null && filesFragment.handleBack()) {
                handled = true;
            }
        }

        Fragment todoDetailF = DialogUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoDetailF != null && !todoDetailF.isHidden()) {
            DialogUtils.hideFragment(getChildFragmentManager(), todoDetailF, R.anim.push_bottom_out);
            handled = true;
        }

        return handled;
    }

    @Override
    public void openFeedDetail(Feed feed) {
        if (feed != null) {
            ActionPayload payload = new ActionPayload(feed, 128);
            // A sticky post keeps the payload with action 128 for subscribers that register after
            // this call.
            EventBus.getDefault().postSticky(payload);
        }
    }

    @Override
    public void openTodo(TodoItem todo, boolean openChat) {
        // A to-do listener set on the ChatController replaces the built-in detail screen.
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            openItemDetail(todo, openChat);
        }
    }

    public UserBinderVO getUserBinderArg() {
        return getArguments() == null ? null : (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    @Override
    public void openTodoWithChat(TodoItem todo) {
        openTodo(todo, true);
    }

    @Override
    public void openFile(BinderFile file) {
        // Only a file whose first page has type 0 opens, and other files are ignored. Compare
        // showFile, which opens any file.
        if (file != null && file.getFirstPage() != null && file.getFirstPage().getPageType() == 0) {
            Board board = new Board();
            board.setObjectId(binder.getBoardId());
            ActivityNavigator.navigateToPageView2(getActivity(), board, file);
        }
    }

    @Override
    public void onBoardUpdated(Board board) {

    }

    @Override
    public void onTodoAvailable(boolean hasTodo) {
        // Org public boards never show the to-do tab. Elsewhere it needs both to-dos in the binder
        // and the enable_todo feature flag.
        if (binder.isOrgPublicBoard()) {
            this.todoEnabled = false;
        } else {
            this.todoEnabled = hasTodo && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo);
        }

        updateTabVisibility();
    }

    @Override
    public void onFeedNotFound(long seq) {
        Intent intent = new Intent("action_feed_not_found");
        intent.putExtra("entity_sequence", seq);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void showFile(BinderFile file) {
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToPageView2(getActivity(), board, file);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        // Only the dialog built by openTargetBinderAfterCopied reacts here. It broadcasts a jump
        // to the binder whose UserBinderVO was stored in the dialog's arguments.
        if ("jump_to_target_binder".equals(dialog.getTag())) {

            Parcelable vo = dialog.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(IntentActions.INTENT_JUMP_TO_BINDER);
            intent.putExtra("UserBinderVO", vo);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void scrollToItem(String itemType, long itemSequence) {

        if (itemSequence == -1L) {
            itemSequence = getArguments().getLong("feed_sequence", -1L);
            itemType = getArguments().getString("type", "");
        }
        // Only the five known type strings are passed to the presenter. An empty type, an unknown
        // type or a sequence of -1 does nothing.
        if (itemSequence != -1L && !TextUtils.isEmpty(itemType)) {

            if (itemType.equals("flow")) {
                presenter.locateItem("flow", itemSequence);
            } else if (itemType.equals("todo")) {
                presenter.locateItem("todo", itemSequence);
            } else if (itemType.equals("feed")) {
                presenter.locateItem("feed", itemSequence);
            } else if (itemType.equals("page")) {
                presenter.locateItem("page", itemSequence);
            } else if (itemType.equals("file")) {
                presenter.locateItem("file", itemSequence);
            }
        }
    }

    public boolean openBinderItem(TodoItem todo) {
        return openItemDetail(todo, false);
    }

    public boolean openItemDetail(TodoItem todo, boolean openChat) {
        // Event 108, with start-from tag 2, is posted first for any subscriber, then the
        // item-specific screen opens. The method returns false for every input.
        ActionPayload payload = new ActionPayload(108);
        payload.setData(todo);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        payload.setExtras(extras);
        EventBus.getDefault().post(payload);

        Bundle args = new Bundle();
        if (todo instanceof TodoItem2) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom((TodoItem2) todo);
            args.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), TodoDetailFragment2.class.getName(), args, TodoDetailFragment2.TAG4);
        } else if (todo instanceof BinderFlow) {
            BinderFlowVO flowVO = new BinderFlowVO();
            flowVO.copyFrom((BinderFlow) todo);
            args.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
            ActivityNavigator.navigateToFlowWithOptions(getActivity(), (BinderFlow) todo, false, openChat);
        }
        return false;
    }

    @Override
    public void startAudioCall(Member member) {
        if (member == null) {
            Log.w("BinderFragment", "navigateToAudioCall: no peer info!");
            return;
        }

        final Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(member));
        ActivityNavigator.navigateToMeet(getActivity(), null, args);
    }

    /**
     * Before finishView the id is only queued. Afterwards a numeric id scrolls by sequence, for
     * example "1234" gives scrollToItem("feed", 1234). A non-numeric id becomes a Feed in this
     * binder that is posted on the EventBus.
     */
    public void openFeedById(String feedId) {
        if (!dataReady) {
            this.pendingFeedId = feedId;
            return;
        }
        this.pendingFeedId = null;
        if (isNumericId(feedId)) {
            scrollToItem("feed", Long.parseLong(feedId));
        } else {
            Feed feed = new Feed();
            feed.setId(feedId);
            feed.setObjectId(binder.getBoardId());
            ActionPayload payload = new ActionPayload(feed, 128);
            EventBus.getDefault().post(payload);
        }
    }

    public void openPageById(String pageId) {
        if (!dataReady) {
            this.pendingPageId = pageId;
            return;
        }
        this.pendingPageId = null;
        if (isNumericId(pageId)) {
            scrollToItem("page", Long.parseLong(pageId));
        } else {
            Page page = new Page();
            page.setId(pageId);
            page.setObjectId(binder.getBoardId());
            openPage(page);
        }
    }

    /**
     * File ids open through the page viewer as a Page, the same path that openPageById takes.
     */
    public void openFileById(String fileId) {
        if (!dataReady) {
            this.pendingFileId = fileId;
            return;
        }
        this.pendingFileId = null;
        if (isNumericId(fileId)) {
            scrollToItem("file", Long.parseLong(fileId));
        } else {
            Page page = new Page();
            page.setId(fileId);
            page.setObjectId(binder.getBoardId());
            openPage(page);
        }
    }

    public void openFlowDetail(BinderFlow flow) {
        Log.i("BinderFragment", "openFlowDetail: flow={}", flow);
        ActivityNavigator.navigateToFlowWithKeyboard(getContext(), flow, false);
    }

    public void openTodoById(String todoId) {
        if (!dataReady) {
            this.pendingTodoId = todoId;
            return;
        }
        this.pendingTodoId = null;
        if (isNumericId(todoId)) {
            scrollToItem("todo", Long.parseLong(todoId));
        } else {
            TodoItem2 todo = new TodoItem2();
            todo.setId(todoId);
            todo.setObjectId(binder.getBoardId());
            openTodoWithChat(todo);
        }
    }

    @Override
    public void showFlowDetail(BinderFlow flow) {
        openFlowDetail(flow);
    }

    /**
     * dataReady is set first, so each replayed open*ById call acts at once and clears its pending
     * field instead of queuing the id again.
     */
    @Override
    public void finishView() {
        dataReady = true;
        if (pendingFeedId != null) {
            openFeedById(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPageById(pendingPageId);
        }
        if (pendingFileId != null) {
            openFileById(pendingFileId);
        }
        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }
    }

    @Override
    public void dismiss() {
        // Shows the "Starting" progress HUD. onDestroy dismisses it.
        ProgressHud.show(getActivity(), BinderAppManager.getLocalizedString(R.string.Starting));
    }

    /**
     * Merges the entry's arguments into this fragment's arguments, then dispatches on the entry
     * type code. Codes without a branch go to the session's FlowLauncher.
     */
    @Override
    public void onEntryClicked(View.OnClickListener listener, final int type, View v, Bundle args) {
        if (super.getArguments() == null) {
            super.setArguments(new Bundle());
        }
        // Removing the old folder first stops a folder from an earlier entry surviving when the
        // new arguments carry none. getBinderFolderArg is read only after the merge.
        if (super.getArguments().containsKey("BinderFolderVO")) {
            super.getArguments().remove("BinderFolderVO");
        }
        super.getArguments().putAll(args);
        BinderFolder folder = getBinderFolderArg();
        if (120 == type) {
            openSelectBinder();
        } else if (320 == type) {
            takePhoto2();
        } else if (330 == type) {
            takeVideo2();
        } else if (300 == type) {
            pickPhotos2(!FeatureFlags.getInstance().isEnabled(R.bool.enable_app_in_container));
        } else if (310 == type) {
            pickVideos2();
        } else if (70 == type) {
            final int width;
            final int height;

            // The whiteboard gets the full screen size and a title made of the localized
            // "Whiteboard", an underscore and the current date-time. Only CHAT and FILES origins
            // create one, and FILES uses the argument folder.
            final String requestFrom = args.getString("REQUEST_FROM");
            final String title = BinderAppManager.getLocalizedString(R.string.Whiteboard)
                    + "_" + RelativeDateFormatter.formatCurrentDateTime(getActivity());
            int[] size = AppUtils.getScreenSize(getActivity().getApplication());
            width = size[0];
            height = size[1];

            if (null != presenter) {
                if ("CHAT".equals(requestFrom)) {
                    presenter.createWhiteboard(null, width, height, title);
                } else if ("FILES".equals(requestFrom)) {
                    presenter.createWhiteboard(folder, width, height, title);
                }
            }
        } else if (60 == type) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WEditorFragment.startForResult(getActivity(), getHostFragment(), 300, null, binder);
            } else if ("FILES".equals(requestFrom)) {
                WEditorFragment.startForResult(getActivity(), getHostFragment(), 300, folder, binder);
            }
        } else if (130 == type) {
            AgentStats.track(145);
            UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(2), AgentActivity.class.getName(), null);
        } else if (40 == type) {
            openLocalStorage2();
        } else if (80 == type) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WebClipLauncher.launch(binder, null);
            } else if ("FILES".equals(requestFrom)) {
                WebClipLauncher.launch(binder, folder);
            }
        } else if (500 == type) {
            // The presenter tries to open a repository directly. When it reports false, the
            // repository list screen opens with the same arguments.
            if (!presenter.openRepository(getActivity(), folder)) {
                UiUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), RepositoryListFragment.class.getName(), args);
            }
        } else if (110 == type) {
            // A local-boards handler in BinderSettings takes location requests for this binder.
            // The built-in location picker is used only when no handler is set.
            if (BinderSettings.getLocalBoards() != null && binder != null) {
                BinderSettings.getLocalBoards().openLocation(binder.getBoardId(), null);
                return;
            }
            openLocation2();
        } else if (90 == type) {
            Bundle bundle = new Bundle();
            bundle.putAll(getArguments());
            UiUtils.startFragment(getActivity(), MXStackActivity.class, AddTodoFragment.class.getName(), bundle, AddTodoFragment.TAG);
        } else if (180 == type) {
            // a meet scheduled from the chat has the chat as its original board
            Bundle bundle = new Bundle();
            bundle.putString("original_board_id", binder.getBoardId());
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ScheduleMeetFragment.class.getName(), bundle, ScheduleMeetFragment.FRAGMENT_TAG);
        } else if (50 == type) {
            clipBinder();
        } else if (0 == type) {
            if (filesFragment != null) {
                filesFragment.addFromLocalStorage();
            }
        } else if (100 == type) {
            openLocalContact2();
        } else if (10 == type) {
            scanDoc2();
        } else if (24 == type) {
            // clear tag
            v.setTag(R.id.tag_key_2, null);
            if (listener != null) {
                listener.onClick(v);
            }
        } else {
            AppSettings appSettings = BinderAppManager.getInstance().getSession();
            if (appSettings != null) {
                FlowLauncher flowLauncher = appSettings.getFlowLauncher();
                if (flowLauncher != null) {
                    // create arg for flow
                    Bundle context = new Bundle();
                    context.putString("downloads", BinderAppManager.getInstance().getAppDataFolder());
                    String requestFrom = args.getString("REQUEST_FROM");
                    context.putString("REQUEST_FROM", requestFrom);
                    context.putBoolean("flattened", false);
                    if (!"CHAT".equals(requestFrom) && "FILES".equals(requestFrom)) {
                        context.putParcelable("BinderFolderVO", getArguments().getParcelable("BinderFolderVO"));
                    }

                    flowLauncher.launch(getActivity(), type, context);
                }
            }
        }
    }

    @Override
    public void onEntitiesSelected(ArrayList<EntityVO> entities) {
        // do nothing
    }

    /**
     * Expanding passes to the files tab and to the chat tab's input button, when either fragment
     * exists.
     */
    @Override
    public void setExpanded(boolean isExpanded) {
        if (filesFragment != null) {
            filesFragment.setExpanded(isExpanded);
        }
        if (chatFragment != null) {
            chatFragment.setInputButtonVisible(isExpanded);
        }
    }

    @Override
    public void refreshList() {
        UiUtils.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    /**
     * Checking the chat button goes through onCheckedChanged, so the chat tab is also shown.
     */
    @Override
    public void updateMenu() {
        // default is chat tab
        tabGroup.check(R.id.btn_chat);
    }

    @Override
    public void showMessage(String text) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setAcdMode(boolean flag) {
    }

    @Override
    public void setPanelsEnabled(boolean flag) {
    }

    @Override
    public void onMeetStarted(String info) {
        // Opens the live meet screen with empty arguments. The info string is not used.
        Bundle args = new Bundle();
        ActivityNavigator.navigateToLiveMeet(getContext(), args);
    }

    @Override
    public void handleError(int error) {
    }

    @Override
    public void onResultMessage(final Message message) {
        // ResultDispatcher sends media results here, and they are handled by the what/arg1 rules
        // of dispatchMediaResult.
        dispatchMediaResult(message);
    }

    @Override
    public void onLoginStateChanged(boolean isLoging) {
        if (!isLoging && chatConfig != null) {
            chatConfig.isTabsEnabled();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Errors are shown as a file error dialog with the code and message.
        AppUtils.showFileErrorDialog(getContext(), errorCode, errorMsg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is stored in ActionListenerManager under the binder's board id with the
        // key "ChatController" and may be absent. Without it there is no chat config, so tabs stay
        // visible, files follow only the ACD rule, and no extra tabs are added.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
        if (chatConfig != null && !chatConfig.isTabsEnabled()) {
            tabGroup.setVisibility(View.GONE);
        }
        updateTabVisibility();
        addExtraTabs();
        // Fragments restored in onCreate get this fragment back as their delegate and item-change
        // listener, because those links are not kept across recreation.
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }
        if (todoFragment != null) {
            Fragment fragment = todoFragment.getChildFragmentManager().findFragmentById(R.id.todo_list_container);
            if (fragment instanceof TodoListView) {
                ((TodoListView) fragment).setItemChangeListener(this);
            }
        }
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab buttons are bound here. onActivityCreated and the tab methods depend on them, so
        // those must not run before this.
        tabGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        chatTabButton = (RadioButton) view.findViewById(R.id.btn_chat);
        filesTabButton = (RadioButton) view.findViewById(R.id.btn_files);
        todoTabButton = (RadioButton) view.findViewById(R.id.btn_todo);
        tabGroup.setOnCheckedChangeListener(this);

        contentView = view.findViewById(R.id.content);
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change in the top edge is reported, with the new top and the view's
                // current on-screen y.
                if (top != oldTop && BinderSettings.getLayoutListener() != null) {
                    int[] location = new int[2];
                    contentView.getLocationOnScreen(location);
                    BinderSettings.getLayoutListener().onContentTopChanged(top, location[1]);
                }
            }
        });
    }

    @Override
    public void onInviteSentFailed(int errorCode, String errorMsg) {
        Log.e("BinderFragment", "onInviteSentFailed: errorCode={}, message={}", errorCode, errorMsg);
    }

    @Override
    public void onDestroy() {
        // Clears the opened binder id, stops the EventBus subscription registered in onCreate and
        // cancels the to-do retry loop before the base class tears down.
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        handler.removeCallbacksAndMessages(null);

        ProgressHud.dismiss(getActivity());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Media results go to ResultDispatcher first, which sends them back through
        // onResultMessage. The switch below handles this fragment's own request codes.
        ResultDispatcher.dispatch(getActivity(), this, requestCode, resultCode, data);

        switch (requestCode) {
            case 124:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Code 124 comes from addMembers. The picked contacts are turned into invitees
                    // for the presenter.
                    InviteesVO invitees = ContactUtils.toMemberList(data.<ContactInfo>getParcelableArrayListExtra("contacts"));
                    if (null != presenter) {
                        presenter.inviteMembers(invitees);
                    }
                }
                break;
            case 135:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // Code 135 comes from the contact picker. The contact is exported to a vCard
                    // file, and only a non-null path is uploaded, into the argument folder.
                    String directName = ContactVcardUtil.exportVcard(getActivity(), uri);
                    if (directName != null) {
                        File file = new File(directName);
                        if (null != presenter) {
                            presenter.uploadContact(getBinderFolderArg(), directName, file.getName());
                        }
                    }
                }
                break;
            case 132:
                if (resultCode == Activity.RESULT_OK) {
                    // Code 132 comes from openLocalStorage2. Every URI in the result is uploaded
                    // into the argument folder.
                    final List<Uri> uris = FileUtils2.getUris(data);
                    Log.d("BinderFragment", "Pick files, {}", uris);
                    presenter.uploadFiles(uris, getBinderFolderArg());
                }
                break;
            case 2012:
                if (resultCode == Activity.RESULT_OK) {
                    String pdfName = null;
                    if (data != null) {
                        pdfName = data.getStringExtra("file_name");
                    }
                    Log.d("BinderFragment", "Doc Scan file created: " + pdfName);
                    if (!TextUtils.isEmpty(pdfName) && null != presenter) {
                        File file = new File(pdfName);
                        presenter.uploadScannedDoc(getBinderFolderArg(), file.getPath(), file.getName());
                    }
                }
                break;
            case 133:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // Code 133 carries a calendar binder. The join flag picks joinMeet when set,
                    // and startMeet otherwise.
                    boolean isOpen = data.getBooleanExtra("join_meer_flag", false);
                    if (presenter != null) {
                        Parcelable parcelable = extras.getParcelable("arg_meet_from_calendar");
                        UserBinderVO calendarVo = (UserBinderVO) Parcels.unwrap(parcelable);
                        if (calendarVo != null) {
                            if (isOpen) {
                                presenter.joinMeet(calendarVo.toUserBinder());
                            } else {
                                presenter.startMeet(calendarVo.toUserBinder());
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btn_chat) {
            switchTab(0);
        } else if (checkedId == R.id.btn_files) {
            switchTab(1);
        } else if (checkedId == R.id.btn_todo) {
            switchTab(2);
        } else {
            // An extra tab's index is its child position plus its tag, and addExtraTabs sets that
            // tag to 0. Example: with chat, files, to-do and one extra button checked, the loop
            // stops at position 3 and calls switchTab(3).
            int childCount = group.getChildCount();
            int customTabIndex = 0;
            for (int i = 0; i < childCount; i++) {
                RadioButton childView = (RadioButton) group.getChildAt(i);
                if (childView.isChecked()) {
                    switchTab(customTabIndex + (int) childView.getTag());
                    break;
                }
                customTabIndex++;
            }
        }

    }

    /**
     * The title bar: the chat's title, and Settings, which opens the chat's settings (onClick).
     */
    @Override
    public ActionBarConfig getActionBarConfig(boolean topLevel) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.clearButtons();
                actionBarView.setTitle(ConversationUtils.getChatTitle(binder));
                actionBarView.showRightTextButton(R.string.Settings, null);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Only the right text button opens the chat details, and only once the chat tab has been
        // created.
        if (v.getId() == R.id.btn_right_text && chatFragment != null) {
            chatFragment.showChatDetails();
        }
    }

    @Override
    public void showLoading() {
        ProgressHud.show(getActivity(), BinderAppManager.getLocalizedString(R.string.Connecting));
    }

    @Override
    public void hideLoading() {
        // The same callback is kept while the alert is open, so showEmpty can find and dismiss
        // that alert.
        if (importDialog == null) {
            importDialog = new MXAlertDialog.AlertCallback() {
                @Override
                public void onDismiss() {
                    importDialog = null;
                }
            };
        }
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), importDialog);
    }

    @Override
    public void showEmpty() {
        if (importDialog != null) {
            MXAlertDialog.dismissAlertByListener(importDialog);
        }
    }

    @Override
    public void showContent() {
        // Shows the generic "something went wrong" alert.
        AppUtils.showSomethingWentWrongAlert(getContext(), null);
    }

    @Override
    public void openPage(Page page) {
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToPageView2(getActivity(), board, page);
    }

    @Override
    public void scrollToFeed(TodoItem2 todo) {
        // Opens the to-do only when it belongs to the binder shown here. Otherwise it only logs a
        // warning.
        if (todo != null && binder != null && todo.getBinderId().equals(binder.getBoardId())) {
            openBinderItem(todo);
            return;
        }
        Log.w("BinderFragment", "scrollToFeed: not this binder, skip!");
    }

    @Override
    public void openTargetBinderAfterCopied(UserBinder target) {
        if (target == null) {
            Log.e("BinderFragment", "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(BinderAppManager.getLocalizedString(R.string.do_you_want_to_jump_to_the_destination_binder));
        builder.setPositiveButton(R.string.Jump, this);
        // The negative label is lowercased and then capitalized, so "NO" becomes "No".
        builder.setNegativeButton(StringUtils.capitalize(StringUtils.lowerCase(getString(R.string.NO))), this);
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(target);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        builder.setArguments(args);
        // The "jump_to_target_binder" tag is what onClickPositive checks to send the jump
        // broadcast.
        super.showDialog(builder.create(), "jump_to_target_binder");
    }

    @Override
    public void onContentUpdated() {
    }

    @Override
    public void onClose() {
        dismissTodoDetail();
    }

    @Override
    public void onResume() {
        // Sets this presenter as the router's listener again each time the fragment resumes.
        ConversationEventRouter.setListener(this.presenter);
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BinderFragment", "onCreate()");
        Bundle args = getArguments();

        // Needs the UserBinderVO argument. The binder it gives becomes the app's current binder
        // right away.
        binder = getUserBinderArg().toUserBinder();
        if (binder != null) {
            BinderAppManager.getInstance().setCurrentBinder(binder);
        }

        FragmentManager fm = super.getChildFragmentManager();

        // After recreation the child FragmentManager has already re-added the tab fragments. They
        // are found by their tags so the cached fields point at those instances and not new
        // copies.
        if (savedInstanceState != null) {
            Fragment fragment = fm.findFragmentByTag(getTabFragmentTag(0));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }
            fragment = fm.findFragmentByTag(getTabFragmentTag(2));
            if (fragment instanceof TodoPagerFragment) {
                todoFragment = (TodoPagerFragment) fragment;
            }
            fragment = fm.findFragmentByTag(getTabFragmentTag(1));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }
        }

        currentFragment = fm.findFragmentById(R.id.content_container);

        // Icepick restores mSelectedTab and the fragment tag here. On a fresh start the
        // arg_jump_to_tab argument comes first, then the target-view argument.
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i("BinderFragment", "Open binder: {}", binder.getBoardId());
        presenter = new ConversationPresenter();
        presenter.initialize(this.binder);

        if (savedInstanceState == null) {
            if (args.containsKey("arg_jump_to_tab")) {
                mSelectedTab = args.getInt("arg_jump_to_tab");
            } else {
                mSelectedTab = getTargetViewTab();
            }
        }
        Log.i("BinderFragment", "onCreate: mSelectedTab={}", mSelectedTab);
        // A to-do passed in the arguments is kept until hideProgress3. arg_open_todo_detail
        // (default true) controls whether its detail opens.
        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = (BinderTodoVO) Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (todoVO != null) {
                pendingTodo = todoVO.toBinderTodo();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }
        // Notifications for this binder are cleared when it opens. The EventBus registration is
        // undone in onDestroy.
        NotificationHelper.clearNotificationByBinderId(this.binder.getBoardId());
        EventBus.getDefault().register(this);
        ConversationEventRouter.setListener(this.presenter);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("BinderFragment", "onStart()");
        // The app's current binder and the opened-binder id are set only while the fragment is
        // started. onStop clears the current binder.
        if(binder != null) {
            BinderAppManager.getInstance().setCurrentBinder(binder);

            BinderNotificationManager.getInstance().setOpenedBinderId(binder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("BinderFragment", "onStop()");
        BinderAppManager.getInstance().setCurrentBinder(null);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Writes the selected tab and fragment tag through BinderFragment$$Icepick, after the base
        // class saves its state.
        Icepick.saveInstanceState(this, out);
    }

    @Subscribe
    public void processEvents(ActivityItem event) {
        // The binder switch comes first, so a whiteboard asked for by the event is created by the
        // new binder's presenter, at full screen size with the event message as its title.
        switchToNewBinder2(event.getItem());
        if (event.getType() == ActivityItem.ActivityType.CREATE_WHITEBOARD && null != presenter) {
            final int width, height;
            int[] size = AppUtils.getScreenSize(BinderAppManager.getAppContext());
            width = size[0];
            height = size[1];
            presenter.createWhiteboard(event.getUser(), width, height, event.getMessage());
        }
    }

    protected void openLocalContact2() {
        Log.d("BinderFragment", "openLocalContact()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20130,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        // The pick intent starts only if some app on the device can handle it.
                        // Otherwise nothing happens.
                        if (AppUtils.isIntentResolvable(getActivity(), intent)) {
                            startActivityForResult(intent, 135);
                        }
                    }
                });
    }

    protected void openLocalStorage2() {
        Log.d("BinderFragment", "openLocalStorage()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20150,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        boolean singleSelection = true;
                        // Files are picked one at a time, under code 132.
                        StorageLauncher.pickFiles(getHostFragment(), 132, singleSelection);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflaterActivity;
        // By default the layout is inflated with the MXTheme style over the activity's theme.
        // Subclasses can turn this off through useContainerTheme.
        if (useContainerTheme()) {
            inflaterActivity = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.MXTheme));
        } else {
            inflaterActivity = inflater;
        }
        this.mRootView = inflaterActivity.inflate(R.layout.fragment_binder, container, false);
        return this.mRootView;
    }

    protected boolean useContainerTheme() {
        return true;
    }

    /**
     * The chat's "add members" row: the invitation picker opens; its result (124) invites the
     * picked people.
     */
    @Override
    public void addMembers(Board board) {
        startActivityForResult(InviteActivity.createIntent(getActivity()), 124);
    }

    /**
     * A to-do picked in the to-do tab opens its detail.
     */
    @Override
    public void onTodoSelected(TodoItem item, boolean doWithAnimation) {
        openTodo(item, false);
    }
}
