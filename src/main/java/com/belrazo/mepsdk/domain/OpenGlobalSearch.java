/*
 * Opens the global search screen, optionally limited to one meeting's board, and hosts it in
 * GlobalSearchActivity. The activity adds the controller's search fragment and records what the
 * user picks: a feed result launches the chat at that feed and is remembered, while file and to-do
 * picks are stored for later. When the chat broadcasts that a file can be opened, or that the feed
 * was not found, openPendingItem asks the chat's registered controller to open the stored item. A
 * missing feed with nothing to open shows a no-longer-exists dialog.
 */
package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class OpenGlobalSearch extends BaseAction<UserBinder, MeetCallback<Void>> {

    private Context context;

    public OpenGlobalSearch(Context context, MeetCallback<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void run(UserBinder meeting) {
        Intent intent = null;
        if (meeting != null) {
            Board board = new Board();
            board.setObjectId(meeting.getBoardId());
            intent = GlobalSearchActivity.createIntentForEntity(context, board);
        } else {
            intent = GlobalSearchActivity.createIntent(context);
        }
        context.startActivity(intent);

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public static class GlobalSearchActivity extends BaseActivity {
        private GlobalSearchController controller;
        /**
         * Feed last opened from the results; openPendingItem does nothing while it is null.
         */
        private FeedData selectedFeed;
        /**
         * File waiting to open in the chat; cleared once openPendingItem opens it, or when a new
         * feed is picked.
         */
        private BinderFile selectedFile;
        /**
         * To-do waiting to open; handled only when no file is pending, and cleared the same way as
         * selectedFile.
         */
        private Todo selectedTodo;

        BroadcastReceiver fileOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_open_binder_file")) {
                    // The pending item is opened after a 500 ms delay rather than directly in the
                    // receiver.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openPendingItem();
                        }
                    }, 500);
                }
            }
        };

        BroadcastReceiver feedNotFoundReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_feed_not_found")) {
                    // A pending file or to-do is still tried first; the dialog appears only if
                    // nothing opened and a feed had been picked.
                    if (!openPendingItem() && selectedFeed != null) {
                        new TintedAlertDialogBuilder(BinderAppManager.getCurrentActivity())
                                .setTitle(BinderAppManager
                                        .getLocalizedString(R.string.No_longer_exists))
                                .setMessage(BinderAppManager.getLocalizedString(
                                        R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                                .setNegativeButton(R.string.Dismiss, null).show();
                    }
                }
            }

        };

        public static Intent createIntent(Context context) {
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only in that case.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }

        public static Intent createIntentForEntity(Context context, Board board) {
            Intent intent = new Intent(context, GlobalSearchActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The board travels as a Parceler-wrapped BinderObjectVO under the "entity" extra.
            // onCreate copies all extras into the search fragment's arguments, which is how the
            // fragment receives it.
            EntityVO entity = new BinderObjectVO();
            entity.setItemId(board.getId());
            entity.setObjectId(board.getObjectId());

            intent.putExtra("entity", Parcels.wrap(entity));
            return intent;
        }

        private void registerActionListeners() {
            controller.setOnMessageHistoryBeyondPermissionEventListener(
                    new EventListener<Long>() {
                        @Override
                        public void onEvent(Long eventOwner) {

                        }
                    });


            controller.setOpenTodoActionListener(new ActionListener<Todo>() {
                @Override
                public void onAction(View view, Todo todo) {
                    // Only records the to-do; openPendingItem opens it later.
                    selectedTodo = todo;
                }
            });

            controller.setOpenMeetActionListener(new ActionListener<UserBinder>() {
                @Override
                public void onAction(View view, UserBinder meet) {
                    MeetRecurrenceUtil.openMeet(GlobalSearchActivity.this, meet);
                }
            });

            controller.setOpenChatActionListener(new ActionListener<Chat>() {
                @Override
                public void onAction(View view, Chat chat) {
                    // Chat results open directly, with no callback, using the UserBinder behind
                    // the ChatImpl.
                    OpenChat openBinder = new OpenChat(GlobalSearchActivity.this, null);
                    openBinder.openChat(((ChatImpl) chat).getUserBinder());
                }
            });

            controller.setOpenFeedActionListener(new ActionListener<FeedData>() {

                @Override
                public void onAction(View view, FeedData data) {
                    // Earlier file and to-do picks are cleared before the feed is stored, so an
                    // item picked for a previous chat is not opened in this one.
                    selectedFile = null;
                    selectedTodo = null;
                    selectedFeed = data;
                    // the chat's controller, which openPendingItem asks to open the file or to-do
                    new ChatControllerImpl(data.getChat());

                    Intent intent = OpenChat.ChatActivity
                            .getFeedIntent(GlobalSearchActivity.this,
                                    ((ChatImpl) data.getChat()).getUserBinder(), data.getFeedID());
                    startActivity(intent);
                }
            });

            controller.setOpenBinderFileListener(new ActionListener<BinderFile>() {

                @Override
                public void onAction(View view, BinderFile file) {
                    // Only records the file; openPendingItem opens it later by its sequence
                    // number.
                    selectedFile = file;
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(com.belrazo.mepsdk.R.layout.mep_activity_global_search);

            // Open the pending file or todo once the chat signals it
            IntentFilter fileOpenFilter = new IntentFilter();
            fileOpenFilter.addAction("action_open_binder_file");
            LocalBroadcastManager.getInstance(this).registerReceiver(fileOpenReceiver, fileOpenFilter);

            IntentFilter feedNotFoundFilter = new IntentFilter();
            feedNotFoundFilter.addAction("action_feed_not_found");
            LocalBroadcastManager.getInstance(this).registerReceiver(feedNotFoundReceiver, feedNotFoundFilter);

            controller = new GlobalSearchControllerImpl();
            registerActionListeners();

            // A fragment already in the container, as after the activity is recreated, is kept
            // instead of adding a second search fragment.
            if (getSupportFragmentManager().findFragmentById(com.belrazo.mepsdk.R.id.content) == null) {
                Bundle args = new Bundle();
                Intent intent = getIntent();
                if (intent != null && intent.getExtras() != null) {
                    args.putAll(intent.getExtras());
                }
                Fragment fragment = controller.createSearchFragment();
                fragment.setArguments(args);
                FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
                tran.add(com.belrazo.mepsdk.R.id.content, fragment);
                tran.commit();
            }
        }

        @Override
        protected void onDestroy() {
            // Controller cleanup and unregistration of both receivers happen before
            // super.onDestroy, matching the two registrations in onCreate.
            if (controller != null) {
                controller.cleanup();
                controller = null;
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileOpenReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(feedNotFoundReceiver);
            super.onDestroy();
        }

        private boolean openPendingItem() {
            if (selectedFeed == null) {
                return false;
            }
            // The chat's controller is looked up by the selected feed's board id under the
            // "ChatController" key. If none is registered, nothing opens and false is returned.
            ChatControllerImpl chatController =
                    (ChatControllerImpl) ActionListenerManager.getInstance()
                            .getObject(((ChatImpl) selectedFeed.getChat()).getUserBinder().getBoardId(),
                                    "ChatController");
            if (chatController != null) {
                if (selectedFile != null) {
                    // Items open by sequence number passed as a string, and a pending file wins
                    // over a pending to-do. Each is cleared after opening so it opens only once.
                    chatController.openFile(selectedFile.getSequence() + "");
                    selectedFile = null;
                    return true;
                }
                if (selectedTodo != null) {
                    chatController.openTodo(((TodoImpl) selectedTodo).getAbsTodo().getSequence() + "");
                    selectedTodo = null;
                    return true;
                }
            }
            return false;
        }
    }
}
