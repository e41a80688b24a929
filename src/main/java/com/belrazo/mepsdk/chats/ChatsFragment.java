/*
 * Lists the user's meets and chats from a ChatListPresenter, created in onCreate and attached once
 * the views exist, and filters them through a search box. The presenter pushes the full list
 * through showItems; while a keyword is typed, the fragment asks for search results instead, which
 * come back through showSearchResults and appendSearchResults. Visibility follows onResume and
 * onPause. A long press stores the row in selectedItem, and the context menu built from it offers
 * bookmark, mark-read, settings and search for chats. Taps open a chat, or join or open a meet,
 * and meet rows can show accept, decline or join buttons.
 */
package com.belrazo.mepsdk.chats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.MeetRecurrenceUtil;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations tab of the home screen: the user's meets and chats (ChatListPresenter orders
 * them), a search box over them, and the row actions: open, star, mark read, accept, decline, join.
 */
public class ChatsFragment extends BaseFragment implements ChatsView {
    private static final String TAG = "ChatsFragment";
    /**
     * Consecutive ids from Menu.FIRST, so each context action can be told apart in
     * onContextItemSelected.
     */
    private static final int MENU_STAR = Menu.FIRST;
    private static final int MENU_UNSTAR = Menu.FIRST + 1;
    private static final int MENU_MARK_READ = Menu.FIRST + 2;
    private static final int MENU_SETTINGS = Menu.FIRST + 3;
    private static final int MENU_SEARCH = Menu.FIRST + 4;

    private ChatsPresenter presenter;
    private final ChatsAdapter adapter = new ChatsAdapter();
    private EditText searchEdit;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Last full list from the presenter, kept so clearing the search restores it without asking
     * the presenter again.
     */
    private List<BinderItem> items = new ArrayList<>();
    /**
     * Row whose context menu is open or about to open. A long press sets it, markSelectedItems
     * clears it, and rows equal to it are drawn activated.
     */
    private BinderItem selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ChatListPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchEdit = (EditText) view.findViewById(R.id.chats_search);
        progressBar = (ProgressBar) view.findViewById(R.id.chats_progress);
        emptyView = (TextView) view.findViewById(R.id.chats_empty);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.chats_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After trimming, a keyword of "  " counts as empty and shows the full list
                // locally; any other edit asks the presenter for a search.
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    adapter.setItems(items);
                } else {
                    presenter.searchMembers(keyword, false);
                }
            }
        });
        // Attached after the list, search box and empty view exist, because showItems reads the
        // keyword and setItems updates emptyView.
        presenter.attachView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is told when the list comes on and goes off screen.
        presenter.setVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.setVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter lives as long as the fragment: created in onCreate and destroyed here, not
        // with the view.
        presenter.destroy();
    }

    private String getKeyword() {
        // Before the view exists the keyword is "", so showItems then shows the full list.
        return searchEdit == null ? "" : searchEdit.getText().toString().trim();
    }

    @Override
    public void showItems(List<BinderItem> items) {
        // Stored even during a search, so clearing the box later shows the newest list.
        this.items = items;
        String keyword = getKeyword();
        if (keyword.isEmpty()) {
            adapter.setItems(items);
        } else {
            // While a keyword is typed the new list is not shown directly; the presenter refreshes
            // the results for the same keyword instead.
            presenter.refreshSearchResults(keyword);
        }
    }

    @Override
    public void showSearchResults(List<BinderItem> localMatches, List<BinderItem> remoteMatches) {
        // Local matches come first, then remote ones, in one new list.
        List<BinderItem> result = new ArrayList<>(localMatches);
        result.addAll(remoteMatches);
        adapter.setItems(result);
    }

    @Override
    public void appendSearchResults(List<BinderItem> localMatches, List<BinderItem> remoteMatches) {
        // Keeps the rows on screen and adds, at the end, each remote match not already among them
        // as judged by equals.
        List<BinderItem> result = new ArrayList<>(adapter.items);
        for (BinderItem item : remoteMatches) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        adapter.setItems(result);
    }

    /**
     * The home screen's conversations badge listens for this broadcast.
     */
    @Override
    public void setUnreadCount(int count) {
        // Skipped once detached, since the broadcast manager needs a context.
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent("com.belrazo.ACTION_UNREAD_COUNT_UPDATED");
        intent.putExtra("com.belrazo.EXTRA_UNREAD_COUNT", count);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void showError(String message) {
        hideProgress();
        showToast(message);
    }

    /**
     * Its only caller passes the join's answer once the meet is joined: the live meet opens.
     */
    @Override
    public void showMeetError(String message) {
        ActivityNavigator.navigateToLiveMeet(BinderAppManager.getAppContext(), null);
    }

    @Override
    public void showWarning(String message) {
        showToast(message);
    }

    private void showToast(String message) {
        // A null or empty message shows nothing, and nothing shows once the fragment is detached.
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showProgress() {
        // Null before onViewCreated, so calls made earlier are ignored.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void openCallScreen(Meet meet, Bundle extras) {
        if (getActivity() != null) {
            ActivityNavigator.navigateToMeet(getActivity(), meet, extras);
        }
    }

    /**
     * Called by the home screen when the row menu closes: the row is no longer marked.
     */
    public void markSelectedItems(Menu menu) {
        // Redraws every row, so none stays activated.
        selectedItem = null;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only chat rows get a menu; a meet row or no selection leaves the menu empty.
        if (!(selectedItem instanceof ChatItem)) {
            return;
        }
        ChatItem item = (ChatItem) selectedItem;
        // With 0 unread and no bookmark the menu is Bookmark, Settings, Search; Mark as Read is
        // added only when the unread count is above 0.
        if (item.getBinder().isFavorite()) {
            menu.add(Menu.NONE, MENU_UNSTAR, 0, R.string.Remove_bookmark);
        } else {
            menu.add(Menu.NONE, MENU_STAR, 0, R.string.Bookmark);
        }
        if (item.getUnreadCount() > 0) {
            menu.add(Menu.NONE, MENU_MARK_READ, 0, R.string.Mark_as_Read);
        }
        menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.Settings);
        menu.add(Menu.NONE, MENU_SEARCH, 0, R.string.Search);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // With no chat selected, or an item id this fragment didn't add, the default handling
        // runs.
        if (!(selectedItem instanceof ChatItem)) {
            return super.onContextItemSelected(menuItem);
        }
        ChatItem item = (ChatItem) selectedItem;
        int id = menuItem.getItemId();
        if (id == MENU_STAR) {
            presenter.starChat(item);
        } else if (id == MENU_UNSTAR) {
            presenter.unstarChat(item);
        } else if (id == MENU_MARK_READ) {
            presenter.markChatAsRead(item);
        } else if (id == MENU_SETTINGS) {
            new OpenChatSetting(getActivity(), null).run(item.getBinder());
        } else if (id == MENU_SEARCH) {
            new OpenGlobalSearch(getActivity(), null).run(item.getBinder());
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void onItemClicked(BinderItem item) {
        UserBinder binder = item.getBinder();
        // Meet rows take the join path, which may open the meet's card instead.
        if (item.isMeet()) {
            onJoinClicked((MeetItem) item);
        } else if (getActivity() != null) {
            Log.d(TAG, "open chat {}", binder.getBoardId());
            new OpenChat(getActivity(), null).openChat(binder);
        }
    }

    private void onJoinClicked(MeetItem item) {
        UserBinder binder = item.getBinder();
        if (!ConversationUtils.shouldAutoJoin(binder, true)) {
            // a meet not to join yet (ahead, or an invitation): its row opens its card
            MeetRecurrenceUtil.openMeet(getActivity(), binder);
            return;
        }
        // UC meets join as an audio call, all other meets as a scheduled meet.
        if (binder.isUCMeet()) {
            presenter.joinAudioCall(binder);
        } else {
            presenter.joinScheduledMeet(binder);
        }
    }

    private class ChatsAdapter extends RecyclerView.Adapter<ItemHolder> {
        private List<BinderItem> items = new ArrayList<>();

        void setItems(List<BinderItem> items) {
            // The list is copied, so later changes to the caller's list don't alter the rows until
            // setItems runs again.
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
            if (emptyView != null) {
                // The empty view follows the list just set, including an empty search result.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_chat, parent, false);
            // Registered once per row view, when it is created, so a long press opens this
            // fragment's context menu.
            registerForContextMenu(view);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final MXCoverView cover;
        private final TextView title;
        private final TextView time;
        private final ExUnreadBadgeTextView unread;
        private final Button acceptButton;
        private final Button declineButton;
        private final Button joinButton;

        ItemHolder(View itemView) {
            super(itemView);
            cover = (MXCoverView) itemView.findViewById(R.id.chat_cover);
            title = (TextView) itemView.findViewById(R.id.chat_title);
            time = (TextView) itemView.findViewById(R.id.chat_time);
            unread = (ExUnreadBadgeTextView) itemView.findViewById(R.id.chat_unread);
            acceptButton = (Button) itemView.findViewById(R.id.btn_chat_accept);
            declineButton = (Button) itemView.findViewById(R.id.btn_chat_decline);
            joinButton = (Button) itemView.findViewById(R.id.btn_chat_join);
        }

        void bind(final BinderItem item) {
            UserBinder binder = item.getBinder();
            title.setText(item.getDisplayName());
            // A private conversation shows its peer's avatar, other chats the relation peer's;
            // with no peer the binder's cover is used.
            User2 peer = binder.isPrivateConversation() ? ConversationUtils.findPeerOfChat(binder)
                    : ConversationUtils.getRelationPeerOfChat(binder);
            if (peer != null) {
                AvatarBinder.bindAvatar(cover, peer, false);
            } else {
                AvatarBinder.bindCover(cover, binder);
            }
            // Recycled rows work out their activated state again from selectedItem.
            itemView.setActivated(item.equals(selectedItem));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectedItem = item;
                    itemView.setActivated(true);
                    // false: the row's context menu opens next
                    return false;
                }
            });
            // All three buttons are hidden first because rows are recycled; the meet branch below
            // shows either accept and decline, or join, or none.
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            joinButton.setVisibility(View.GONE);
            if (item.isMeet()) {
                final MeetItem meet = (MeetItem) item;
                // A started meet shows its actual start, any other its scheduled start; a time of
                // 0 or less leaves the field blank.
                long start = binder.isMeetStarted() ? binder.getMeetStartTime() : binder.getScheduledStartTime();
                time.setText(start > 0 ? DateUtils.formatDateTime(itemView.getContext(), start,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE) : "");
                // Meets carry no unread count; 0 replaces any count a recycled chat row set.
                unread.setUnreadCount(0);
                // A pending invitation gets accept and decline; otherwise join appears only when
                // shouldAutoJoin allows, and the row gets no button otherwise.
                if (ConversationUtils.isPendingMeet(binder)) {
                    acceptButton.setVisibility(View.VISIBLE);
                    declineButton.setVisibility(View.VISIBLE);
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.acceptMeet(meet);
                        }
                    });
                    declineButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            presenter.declineChat(meet);
                        }
                    });
                } else if (ConversationUtils.shouldAutoJoin(binder, true)) {
                    joinButton.setVisibility(View.VISIBLE);
                    joinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onJoinClicked(meet);
                        }
                    });
                }
            } else {
                ChatItem chat = (ChatItem) item;
                long last = chat.getLastFeedTimestamp();
                // A relative time such as "5 minutes ago" from the last feed; a timestamp of 0 or
                // less leaves it blank.
                time.setText(last > 0 ? DateUtils.getRelativeTimeSpanString(last).toString() : "");
                unread.setUnreadCount(chat.getUnreadCount());
            }
        }
    }
}
