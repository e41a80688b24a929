/*
 * Creates a new group conversation from an existing one. The name field starts with the old
 * conversation's title, and the other members' user ids become the invitees of a CreateGroupChat
 * request under the name typed. On success the new conversation is opened with OpenChat and this
 * screen finishes; on failure the error is logged, the button enabled again and an alert shown.
 * The toolbar's close icon and the duplicate button share one click listener.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.CreateGroupChat;
import com.belrazo.mepsdk.domain.GroupChatRequest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicates a conversation (extra "user_binder"): a new group conversation under the name typed
 * (the original's title to start with) with the original's other members invited, then opened.
 */
public class DuplicateConversationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DuplicateConversation";

    private UserBinder userBinder;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_duplicate_conversation);
        // Parceler wraps the VO, and vo is used without a null check, so the "user_binder" extra
        // is required.
        UserBinderVO vo = Parcels.unwrap(getIntent().getParcelableExtra("user_binder"));
        userBinder = vo.toUserBinder();
        Toolbar toolbar = (Toolbar) findViewById(R.id.duplicate_conversation_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.duplicate_conversation_name);
        nameEdit.setText(ConversationUtils.getChatTitle(userBinder));
        findViewById(R.id.btn_duplicate_conversation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the duplicate button is the close icon, which finishes the screen.
        if (v.getId() != R.id.btn_duplicate_conversation) {
            finish();
            return;
        }
        String name = nameEdit.getText().toString().trim();
        // A blank or all-space name does nothing: no request is sent and no message appears.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        List<String> userIds = new ArrayList<>();
        // A Board is built on the old binder's board id so its members can be read.
        Board board = new Board();
        board.setObjectId(userBinder.getBoardId());
        for (Member member : board.getMembers()) {
            // Skips the current user and any member without a user id, so neither ends up in the
            // invitee list.
            if (!member.isMyself() && !TextUtils.isEmpty(member.getUserId())) {
                userIds.add(member.getUserId());
            }
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(userIds);
        GroupChatRequest request = new GroupChatRequest();
        request.setName(name);
        request.setMembers(invitees);
        // Disabled until the call returns, so repeated taps don't start several copies; onError
        // enables it again.
        v.setEnabled(false);
        new CreateGroupChat(new ApiCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder copy) {
                new OpenChat(DuplicateConversationActivity.this, null).openChat(copy);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "duplicate failed: errorCode={}, message={}", errorCode, errorMsg);
                // The button is looked up by id again, because v is not in scope inside the
                // callback.
                findViewById(R.id.btn_duplicate_conversation).setEnabled(true);
                MXAlertDialog.showAlert(DuplicateConversationActivity.this, getString(R.string.Something_went_wrong), null);
            }
        }).run(request);
    }
}
