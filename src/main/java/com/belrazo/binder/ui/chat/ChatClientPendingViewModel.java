package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 * The client of a client conversation as the pending banner shows it: whether the client is still
 * invited (status 10) or has left, when the last invitation went out, and the state of a resend
 * (inviteStatus: 0 idle, 100 sending, 200 sent).
 */
public class ChatClientPendingViewModel extends ViewModel {
    private static final String TAG = "ChatClientPendingVM";

    /**
     * Where the model reads the client from: the conversation's board and its members.
     */
    public static class DataSource {
        final Board board;

        DataSource(Board board) {
            this.board = board;
        }

        /**
         * The external (client) member of the board, or null when there is none.
         */
        Member findClient() {
            List<Member> members = board.loadMembers(false);
            if (members == null) {
                return null;
            }
            for (Member member : members) {
                if (member != null && !member.isMyself() && member.isExternal()) {
                    return member;
                }
            }
            return null;
        }
    }

    /**
     * The number the banner counts (pending clients); zeroed when the conversation leaves the
     * pending state.
     */
    public static class State {
        private int count;

        public void setCount(int count) {
            this.count = count;
        }
    }

    private final DataSource dataSource;
    private final MutableLiveData<Integer> inviteStatus = new MutableLiveData<>();
    private final State state = new State();
    private int clientStatus;
    private long inviteTime;

    public ChatClientPendingViewModel(DataSource dataSource) {
        this.dataSource = dataSource;
        inviteStatus.setValue(0);
    }

    public static DataSource createDataSource(Board board) {
        return new DataSource(board);
    }

    /**
     * Reads the client's status and invitation time from the board.
     */
    public void load() {
        Member client = dataSource.findClient();
        if (client == null) {
            Log.d(TAG, "load: no client in {}", dataSource.board.getObjectId());
            return;
        }
        // the conversation's status, as the banner is shown for: 10 still invited, 20 disabled
        clientStatus = ConversationUtils.getConversationStatus(dataSource.board);
        inviteTime = client.getInviteTime();
        state.setCount(clientStatus == 10 ? 1 : 0);
    }

    public MutableLiveData<Integer> getInviteStatus() {
        return inviteStatus;
    }

    public int getClientStatus() {
        return clientStatus;
    }

    public long getInviteTime() {
        return inviteTime;
    }

    public State getState() {
        return state;
    }
}
