package com.belrazo.mepsdk.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.activity.EntityHolder;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.chat.StartConversationCardFragment;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

/**
 * Opens a conversation: its timeline (BinderFragment) in a ChatActivity. The callback, if any,
 * hears that the screen was started.
 */
public class OpenChat {
    private static final String TAG = "OpenChat";

    private final Context context;
    private final ApiCallback<Void> callback;

    public OpenChat(Context context, ApiCallback<Void> callback) {
        this.context = context;
        this.callback = callback;
    }

    public void openChat(UserBinder userBinder) {
        Log.d(TAG, "openChat: binder={}", userBinder);
        Intent intent = ChatActivity.getBinderIntent(context, UserBinderVO.fromUserBinder(userBinder));
        context.startActivity(intent);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * The conversation screen: a stack activity whose first fragment is the binder's timeline,
     * with the binder (and the feed or folder to show) as its arguments.
     */
    public static class ChatActivity extends MXStackActivity {

        public static Intent getBinderIntent(Context context, UserBinderVO userBinderVO) {
            Bundle args = new Bundle();
            args.putParcelable(UserBinderVO.NAME, Parcels.wrap(userBinderVO));
            return newIntent(context, args);
        }

        /**
         * Opens the binder at the feed with this sequence ("entity_sequence").
         */
        public static Intent getFeedIntent(Context context, UserBinder userBinder, String feedSequence) {
            Intent intent = getBinderIntent(context, UserBinderVO.fromUserBinder(userBinder));
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            try {
                args.putString("sequence_type", "feed");
                args.putLong("entity_sequence", Long.parseLong(feedSequence));
            } catch (NumberFormatException e) {
                Log.w(TAG, "getFeedIntent: no feed sequence in {}", feedSequence);
            }
            intent.putExtra("primary_fragment_args", args);
            return intent;
        }

        /**
         * Opens the binder in one of its folders; a null binder or folder is left out.
         */
        public static Intent getFolderIntent(Context context, UserBinder userBinder, BinderFolder folder) {
            Bundle args = new Bundle();
            if (userBinder != null) {
                args.putParcelable(UserBinderVO.NAME, Parcels.wrap(UserBinderVO.fromUserBinder(userBinder)));
            }
            if (folder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(folder);
                args.putParcelable(BinderFolderVO.NAME, Parcels.wrap(folderVO));
            }
            return newIntent(context, args);
        }

        /**
         * Opens the 1:1 conversation with a relation (its default board); a relation with none yet, a contact just
         * added to the user's team, gets the card that starts it.
         */
        public static Intent newIntent(Context context, UserRelation relation) {
            UserBinder board = CoreSdk.getInstance().getBoardRelationCache().getDefaultBoard(relation);
            if (board != null) {
                return getBinderIntent(context, UserBinderVO.fromUserBinder(board));
            }
            Bundle args = new Bundle();
            args.putParcelable(UserRelationVO.NAME, Parcels.wrap(UserRelationVO.from(relation)));
            Intent intent = newIntent(context, args);
            intent.putExtra("primary_fragment_clazz", StartConversationCardFragment.class.getName());
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EventBus.getDefault().register(this);
        }

        @Override
        protected void onDestroy() {
            EventBus.getDefault().unregister(this);
            super.onDestroy();
        }

        /**
         * The conversation the start-conversation card made (its Start): opened in the card's place.
         */
        @Subscribe
        public void onSubscribeEvent(EntityHolder holder) {
            if (getStackFragment() instanceof StartConversationCardFragment) {
                new OpenChat(this, null).openChat(holder.getEntity());
                finish();
            }
        }

        private static Intent newIntent(Context context, Bundle args) {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("primary_fragment_clazz", BinderFragment.class.getName());
            intent.putExtra("primary_fragment_args", args);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }
    }
}
