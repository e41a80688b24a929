/*
 * Shows a picker of chats the user may post into, filled by a presenter through onBindersLoaded,
 * and returns the picked chat to the caller as a parceled UserBinderVO under "data". Tapping a row
 * stores it in selectedBinder and redraws the list so that row gets the selected background and
 * checkmark. The send button in the menu stays disabled until a chat is picked. Search text is
 * debounced through a Handler before the adapter filters, and after each filter pass the list
 * scrolls back to the picked row. When the launching intent carries shared URIs, finishing also
 * posts that content into the chosen chat.
 */
package com.belrazo.mepsdk.share;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.selectbinder.SelectBinderAdapter;
import com.belrazo.binder.selectbinder.SelectBinderPresenter;
import com.belrazo.binder.selectbinder.SelectBinderPresenterImpl;
import com.belrazo.binder.selectbinder.SelectBinderView;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.MemberRequestInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.AdapterUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SelectChatActivity extends BaseActivity implements View.OnClickListener, SelectBinderView, AdapterView.OnItemClickListener {
    private SelectBinderPresenter presenter;
    private SelectBinderAdapter adapter;
    private MenuItem searchMenuItem;
    private Button sendButton;
    private Toolbar toolbar;
    private ListView listView;
    /**
     * The chat last tapped, kept across filtering and reloads. It stays null until a selectable
     * row is tapped, and while it is null finishWithResult returns RESULT_CANCELED.
     */
    private UserBinder selectedBinder;
    /**
     * Message code 200 tags a pending filter request. scheduleFilter uses the same code to cancel
     * and post, so only the newest text reaches applyFilter. The Handler is built during activity
     * construction, so it runs on that thread's looper, the main one.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                SelectChatActivity.this.applyFilter((String)msg.obj);
            }

            super.handleMessage(msg);
        }
    };
    private String excludedName;

    /**
     * A chat can receive content only if it exists, is not read-only and is not inactive. The same
     * test greys out rows and hides their accessory, gates taps, and filters the loaded items.
     */
    private boolean isSelectable(UserBinder binder) {
        return binder != null && !binder.isReadOnly() && !binder.isInactive();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for an Application context, because starting an
     * activity from a context that is not an activity needs a new task.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * The picker for content shared into the app: the files and text go into the picked chat, and
     * the result also carries it under "extra_open_in_binder".
     */
    public static Intent createShareIntent(Context context, ArrayList<Uri> uris, String text) {
        Intent intent = createIntent(context);
        intent.putParcelableArrayListExtra("share_uris", uris);
        intent.putExtra("share_text", text);
        return intent;
    }

    /**
     * Posts the shared files (as attachments) and text (as a message) into the chat.
     */
    private void shareInto(UserBinder binder) {
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("share_uris");
        String text = getIntent().getStringExtra("share_text");
        Board board = new Board();
        board.setObjectId(binder.getBoardId());
        // Each part runs only when its input is present. A null or empty URI list skips the
        // attachment loop, and null or empty text skips the message step.
        if (uris != null && !uris.isEmpty()) {
            ChatFileInteractor uploader = new ChatFileInteractor();
            uploader.removeMessage(board);
            for (Uri uri : uris) {
                uploader.sendAttachment(null, uri, uri.getLastPathSegment(), false, null, null);
            }
        }
        if (!TextUtils.isEmpty(text)) {
            BinderInteractor3 messages = new MemberRequestInteractorImpl();
            messages.addBinderListener(board, null);
            messages.addMembers(text, null, null, null);
        }
    }

    /**
     * The flag value is returned as is. onBindersLoaded runs its exclusion pass only when this
     * returns false.
     */
    private boolean isSelectOnBinderEnabled() {
        return !FeatureFlags.getInstance().isEnabled(R.bool.enable_current_on_binder_select) ? false : true;
    }

    /**
     * Scrolls the list to the picked chat after the adapter's contents change. Nothing happens
     * when no chat is picked or the adapter has not been built. It also does nothing when
     * indexOfBinder gives -1 because the chat is not in the current, possibly filtered, list.
     */
    private void selectCurrentBinder() {
        if (this.selectedBinder != null && this.adapter != null) {
            int index = this.adapter.indexOfBinder(this.selectedBinder);
            if (index != -1) {
                this.listView.setSelection(index);
            }
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_activity_select_chat);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_close);
        super.setTitle(R.string.Share_with);
        // Each row is drawn from its holder. The title falls back to an empty string. Selectable
        // chats get black text and a visible accessory, and others get grey text. An external
        // marker shows for external chats, and the selected look appears only on the row equal to
        // selectedBinder.
        this.adapter = new SelectBinderAdapter(this) {
            @Override
            protected void bindView(View convertView, Context context, int position) {
                UserBinder binder = super.getItem(position);
                if (binder != null) {
                    SelectBinderAdapter.ViewHolder holder = (SelectBinderAdapter.ViewHolder)convertView.getTag();
                    String chatTitle = ConversationUtils.getChatTitle(binder);
                    if (TextUtils.isEmpty(chatTitle)) {
                        chatTitle = "";
                    }

                    holder.titleView.setText(chatTitle);
                    holder.titleView.setTextColor(BinderAppManager.getColor2(SelectChatActivity.this.isSelectable(binder) ? android.R.color.black : R.color.mxGrey20));
                    AvatarBinder.bindCover(holder.coverView, binder);
                    holder.accessoryView.setVisibility(SelectChatActivity.this.isSelectable(binder) ? View.VISIBLE : View.GONE);
                    holder.externalIndicator.setVisibility(binder.isExternal() ? View.VISIBLE : View.GONE);
                    // Both branches set the background and the accessory image because row views
                    // are recycled. Without the else branch, a reused view would keep the
                    // checkmark of a previously selected row.
                    if (SelectChatActivity.this.selectedBinder != null && SelectChatActivity.this.selectedBinder.equals(binder)) {
                        convertView.setBackgroundColor(SelectChatActivity.this.getResources().getColor(R.color.clr_chat_item_selected));
                        holder.accessoryView.setImageResource(R.drawable.mep_ic_checkmark);
                    } else {
                        convertView.setBackgroundColor(SelectChatActivity.this.getResources().getColor(R.color.clr_chat_item_deselected));
                        holder.accessoryView.setImageDrawable(null);
                    }

                }
            }

            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_select_chat, null);
                SelectBinderAdapter.ViewHolder holder = new SelectBinderAdapter.ViewHolder();
                holder.coverView = (MXCoverView)itemView.findViewById(R.id.layout_cover);
                holder.titleView = (TextView)itemView.findViewById(R.id.title);
                holder.accessoryView = (ImageView)itemView.findViewById(R.id.accessory);
                holder.externalIndicator = (ImageView)itemView.findViewById(R.id.external_indicator);
                // The holder stored as the tag is what bindView casts back from
                // convertView.getTag(), so every row view must come from newView.
                itemView.setTag(holder);
                AdapterUtils.bindAdapter(this, itemView);
                return itemView;
            }
        };
        // After each filter pass the picked chat may sit at a new position, so the list scrolls to
        // it again.
        this.adapter.setFilterListener(new SelectBinderAdapter.FilterListener() {
            public void onFilterFinished() {
                SelectChatActivity.this.selectCurrentBinder();
            }
        });
        this.listView = (ListView)this.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(this.adapter);
        this.presenter = new SelectBinderPresenterImpl();
        this.presenter.initialize(null);
        // Once attached, the presenter reports back through this activity's SelectBinderView
        // methods, onBindersLoaded among them.
        this.presenter.attachView(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being duplicated if the menu is created again.
        menu.clear();
        this.getMenuInflater().inflate(R.menu.menu_select_chat, menu);
        MenuItem sendMenuItem = menu.findItem(R.id.menu_item_send);
        View sendMenuActionView = sendMenuItem.getActionView();
        if (sendMenuActionView != null) {
            this.sendButton = (Button)sendMenuActionView.findViewById(R.id.btn_send);
            // The button starts disabled, and onItemClick enables it once a chat is picked.
            this.sendButton.setEnabled(false);
            this.sendButton.setOnClickListener(this);
        }

        this.searchMenuItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(this.searchMenuItem);
        searchView.setQueryHint(this.getString(R.string.Search));
        View v = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (v != null) {
            v.setBackground(null);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                SelectChatActivity.this.scheduleFilter(newText);
                return true;
            }
        });
        // While searching, the send item is hidden and the adapter leaves show-all mode.
        // Collapsing reverses both. Either change clears the filter at once, bypassing the
        // debounce.
        this.searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                sendMenuItem.setVisible(false);
                if (SelectChatActivity.this.adapter != null) {
                    SelectChatActivity.this.adapter.setShowAll(false);
                }

                SelectChatActivity.this.applyFilter((String)null);
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                sendMenuItem.setVisible(true);
                if (SelectChatActivity.this.adapter != null) {
                    SelectChatActivity.this.adapter.setShowAll(true);
                }

                SelectChatActivity.this.applyFilter((String)null);
                return true;
            }
        });
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is here the toolbar's close icon.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            this.setResult(RESULT_CANCELED);
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            this.finishWithResult();
        }

    }

    // Debounces search input before the list is filtered.
    private void scheduleFilter(String filter) {
        // Dropping any queued code-200 message first means rapid typing restarts the 800 ms wait.
        // For example, keys at 0, 300 and 500 ms filter only once, at 1300 ms, with the last text.
        this.handler.removeMessages(200);
        Message msg = Message.obtain();
        msg.what = 200;
        msg.obj = filter;
        this.handler.sendMessageDelayed(msg, 800L);
    }

    /**
     * The chat always goes into the result under "data". The share step runs whenever the launch
     * intent has "share_uris", even with an empty list; then shareInto skips the uploads but still
     * posts the text.
     */
    private void finishWithResult() {
        if (this.selectedBinder != null) {
            UserBinderVO value = new UserBinderVO();
            value.copyFrom(this.selectedBinder);
            Intent data = new Intent();
            data.putExtra("data", Parcels.wrap(value));
            if (getIntent().hasExtra("share_uris")) {
                shareInto(this.selectedBinder);
                data.putExtra("extra_open_in_binder", Parcels.wrap(value));
            }
            this.setResult(RESULT_OK, data);
        } else {
            this.setResult(RESULT_CANCELED);
        }

        this.finish();
    }

    public void onError(int errCode, String errMsg) {
    }

    /**
     * Both passes remove items from the incoming collection in place through its iterator, so the
     * caller's collection loses the removed chats too.
     */
    public void onBindersLoaded(Collection<UserBinder> binders) {
        this.adapter.clearItems();
        if (!this.isSelectOnBinderEnabled() && binders != null) {
            Iterator iterator = binders.iterator();

            while(iterator.hasNext()) {
                UserBinder binder = (UserBinder)iterator.next();
                if (!TextUtils.isEmpty(this.excludedName) && TextUtils.equals(binder.getBoardId(), this.excludedName)) {
                    iterator.remove();
                    // The loop stops after the first match, so at most one chat is dropped by this
                    // pass.
                    break;
                }
            }
        }

        // Removing chats that are not selectable here means the adapter only ever receives chats
        // that can be picked.
        if (binders != null && binders.size() > 0) {
            Iterator it = binders.iterator();

            while(it.hasNext()) {
                UserBinder binder = (UserBinder)it.next();
                if (!this.isSelectable(binder)) {
                    it.remove();
                }
            }
        }

        if (binders != null) {
            this.adapter.addItems(binders);
        }

        // Sorting and the redraw run even when binders is null, which leaves the list empty after
        // clearItems.
        this.adapter.applySorting();
        this.adapter.notifyDataSetChanged();
    }

    public void onBinderCreated(UserBinder binder) {
    }

    protected void onDestroy() {
        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }

        super.onDestroy();
    }

    public void onDetachedFromWindow() {
        if (this.presenter != null) {
            // This is skipped once onDestroy has already released the presenter.
            this.presenter.detachView();
        }

        super.onDetachedFromWindow();
    }

    private void applyFilter(String filterStr) {
        if (this.adapter != null) {
            this.adapter.filter(filterStr);
        }

    }

    /**
     * Tapping a row that is not selectable keeps the previous choice, but the button state is
     * refreshed either way.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserBinder binder = this.adapter.getItem(position);
        if (this.isSelectable(binder)) {
            this.selectedBinder = binder;
            this.adapter.notifyDataSetChanged();
        }

        this.sendButton.setEnabled(this.selectedBinder != null);
    }
}
