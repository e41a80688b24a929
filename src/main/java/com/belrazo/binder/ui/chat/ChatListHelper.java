package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.core.vcard.VCardLoader;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.flow.AudioRowController;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ezvcard.VCard;

/**
 * The chat timeline's rows: one row per DecoratedFeed, drawn by its display type (a message, a
 * reply, a file, a to-do, a meet, a signature, an activity line, the unread divider). Taps on a
 * row part go to the listener as a FeedAction with the row's feed. ChatFeedAdapter decides which
 * feeds become rows.
 */
public abstract class ChatListHelper extends BaseAdapter {
    private static final String TAG = "ChatListHelper";
    /** Display type of the unread divider row. */
    static final int TYPE_DIVIDER = 16;

    /** NONE shows the feeds as a timeline, CHAT as chat bubbles (mine on the right). */
    public enum Mode {
        NONE,
        CHAT
    }

    /** What a tap on a part of a row asks the screen to do. */
    public enum FeedAction {
        AVATAR, AVATAR_LONG, VIDEO, PAGE, EDIT_PAGE, EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE, AUDIO, TODO, TODO_ACTIVITIES,
        ALL_PINNED_ITEMS, NOTE, CONTAINER_LONG, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER,
        BEGINNING_EDIT, PLAY_MEET_RECORDING, JOIN_MEET, INITIATE_AUDIO_CALL, CANCEL_UPLOADING, MXBUTTON, SIGN, FLOW,
        FLOW_SHOW_KEYBOARD, FLOW_ATTACHMENT, TODO_ATTACHMENT, FLOW_BASE_OBJECT_PAGE, SHOW_CONTACT_DETAILS, SAVE_CONTACT
    }

    /** The screen that handles the row taps. */
    public interface ChatListListener {
        void onFeedAction(FeedAction action, DecoratedFeed feed, View view, Object extra);
    }

    /** Which feeds the chat leaves out. */
    public class FeedOptions {
        /** A read-only chat hides member and content activity lines. */
        public boolean hideContentFeeds() {
            return presenter != null && presenter.isReadOnly();
        }
    }

    /** The views of one row; the row view keeps it as its tag and under tag_key_2. */
    public static class ViewHolder {
        public MXAvatarImageView imageView;
        public TextView nameText;
        public FlexibleRichTextView contentText;
        public ProgressBar progressBar;
        public LinearLayout buttonsLayout;
        public AudioRowController audioRow;
    }

    protected final Context context;
    protected final ChatContract presenter;
    private final boolean darkMode;
    protected final List<DecoratedFeed> items = new ArrayList<>();
    protected ChatControllerImpl chatController;
    protected final FeedOptions feedOptions = new FeedOptions();
    /** vCard loads in flight, by the content path they read. */
    Map<String, VCardLoader> vCardTasks = new HashMap<>();
    private ChatListListener listener;
    private Mode mode = Mode.CHAT;
    private EntityBase highlighted;

    public ChatListHelper(Context context, ChatContract presenter, boolean darkMode) {
        this.context = context;
        this.presenter = presenter;
        this.darkMode = darkMode;
    }

    public void setListener(ChatListListener listener) {
        this.listener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Looks the chat's host controller up (by the binder of the first row). */
    private ChatControllerImpl findController() {
        for (DecoratedFeed item : items) {
            if (item.getFeed() != null && item.getFeed().getBoardId() != null) {
                return (ChatControllerImpl) ActionListenerManager.getInstance().getObject(item.getFeed().getBoardId(),
                        "ChatController");
            }
        }
        return null;
    }

    protected void addItem(DecoratedFeed item) {
        items.add(item);
    }

    protected void insertItem(DecoratedFeed item, int index) {
        items.add(index, item);
    }

    protected void removeItem(DecoratedFeed item) {
        items.remove(item);
    }

    protected void clearItems() {
        items.clear();
    }

    /** Called after the rows changed: refreshes the host controller the rows consult. */
    protected void onItemsChanged() {
        chatController = findController();
    }

    /** Redraws the list. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DecoratedFeed getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The row showing the same feed as the given one, or null. */
    public DecoratedFeed findItem(DecoratedFeed item) {
        if (item == null || item.getFeed() == null) {
            return null;
        }
        for (DecoratedFeed d : items) {
            if (d.getFeed() != null && TextUtils.equals(d.getFeed().getId(), item.getFeed().getId())) {
                return d;
            }
        }
        return null;
    }

    /** Marks the feed's row until another is highlighted. */
    public void highlightItem(EntityBase feed) {
        highlighted = feed;
        notifyDataSetChanged();
    }

    /** A member's profile changed: redraw the rows that show the member. */
    public void updateMember(BoardInteractor3.MemberEntry member) {
        notifyDataSetChanged();
    }

    /** Stops the vCard loads in flight. */
    public void release() {
        for (VCardLoader task : vCardTasks.values()) {
            task.cancel(true);
        }
        vCardTasks.clear();
    }

    public void destroy() {
        items.clear();
        listener = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            row = newRow(parent.getContext());
        }
        holder = (ViewHolder) row.getTag();
        bindRow(row, holder, getItem(position));
        return row;
    }

    private View newRow(Context ctx) {
        int pad = UiUtils.dpToPx(ctx, 8);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        ViewHolder holder = new ViewHolder();
        holder.imageView = new MXAvatarImageView(ctx);
        int size = UiUtils.dpToPx(ctx, 36);
        row.addView(holder.imageView, new LinearLayout.LayoutParams(size, size));
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, 0, 0, 0);
        holder.nameText = new TextView(ctx);
        holder.contentText = new FlexibleRichTextView(ctx);
        holder.progressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        holder.progressBar.setMax(100);
        holder.buttonsLayout = new LinearLayout(ctx);
        holder.buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(holder.nameText);
        body.addView(holder.contentText);
        body.addView(holder.progressBar);
        body.addView(holder.buttonsLayout);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setTag(holder);
        row.setTag(R.id.tag_key_2, holder);
        return row;
    }

    private void bindRow(View row, ViewHolder holder, final DecoratedFeed item) {
        holder.progressBar.setTag(item);
        holder.buttonsLayout.removeAllViews();
        holder.buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        holder.buttonsLayout.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.audioRow = null;
        holder.contentText.setOnLongClickListener(null);
        holder.contentText.setLongClickable(false);
        holder.contentText.setTag(R.id.tag_key_2, null);
        if (item == null || item.getFeed() == null) {
            return;
        }
        final Feed feed = item.getFeed();
        if (item.getType() == TYPE_DIVIDER) {
            holder.imageView.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
            holder.contentText.setGravity(Gravity.CENTER);
            holder.contentText.setText(context.getString(R.string._Unread_Messages, items.size() - items.indexOf(item) - 1));
            row.setOnClickListener(null);
            row.setOnLongClickListener(null);
            return;
        }
        holder.contentText.setGravity(Gravity.START);
        boolean mine = feed.isActorMyself();
        Member actor = feed.getActor2();
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setAvatar(AvatarUtils.getAvatarPath(actor), ContactNameUtils.getInitials(actor));
        holder.nameText.setVisibility(View.VISIBLE);
        holder.nameText.setText(FeedItemUtil.getActorDisplayName(feed) + "  "
                + RelativeDateFormatter.formatTimeOrDate(feed.getCreatedTime()));
        if (mode == Mode.CHAT) {
            ((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
        }
        row.setBackgroundColor(highlighted != null && highlighted.equals(feed)
                ? ThemeManager.getInstance().getAccentColor() & 0x33FFFFFF : 0);
        holder.contentText.setTextColor(darkMode ? 0xFFFFFFFF : ThemeManager.getInstance().getTextColor());
        holder.contentText.setText(getContentText(item));
        holder.imageView.setOnClickListener(actionOf(FeedAction.AVATAR, item, null));
        holder.imageView.setOnLongClickListener(longActionOf(FeedAction.AVATAR_LONG, item));
        final FeedAction action = getTapAction(item);
        row.setOnClickListener(action == null ? null : actionOf(action, item, getTapExtra(item)));
        row.setOnLongClickListener(longActionOf(FeedAction.CONTAINER_LONG, item));
        if (action == FeedAction.AUDIO) {
            holder.audioRow = new AudioRowController(holder.contentText);
            holder.audioRow.bind(item);
        }
        if (feed.getSignatureStatus() == 10 && !feed.isServerFeed()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress((int) feed.getSignProgress());
        }
        bindButtons(holder, item);
        bindEmailResources(holder, item);
        if (item.getType() == 14) {
            // the chat's beginning offers to add members
            Button invite = new Button(context);
            invite.setText(R.string.Invite);
            invite.setOnClickListener(actionOf(FeedAction.BEGINNING_ADD_MEMBERS, item, null));
            holder.buttonsLayout.addView(invite);
            holder.buttonsLayout.setVisibility(View.VISIBLE);
        }
        bindContact(holder, item, row);
    }

    /** The text a row shows, by the feed's display type. */
    private CharSequence getContentText(DecoratedFeed item) {
        Feed feed = item.getFeed();
        PostEntity post = FeedItemUtil.getRelatedItem(feed);
        if (post != null) {
            if (post.getHasMedia()) {
                return context.getString(R.string.Audio);
            }
            String text = !TextUtils.isEmpty(post.getRichText()) ? post.getRichText() : CommentUtils.getCommentText(post);
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        switch (item.getType()) {
            case 5:
            case 7:
            case 8:
            case 12:
            case 28:
                return feed.getFileDisplayName();
            case 11:
                return feed.getTodo() != null ? feed.getTodo().getName() : FeedItemUtil.getMessageText(feed);
            case 9:
            case 30:
                return feed.getMeetTopic();
            case 22:
            case 23:
                return feed.getSignatureName();
            default:
                return FeedItemUtil.getMessageText(feed);
        }
    }

    /** What a tap on the row body does, by display type; null for rows that do nothing. */
    private FeedAction getTapAction(DecoratedFeed item) {
        Feed feed = item.getFeed();
        PostEntity post = FeedItemUtil.getRelatedItem(feed);
        if (post != null && post.getHasMedia()) {
            return FeedAction.AUDIO;
        }
        if (isContact(feed)) {
            return FeedAction.SHOW_CONTACT_DETAILS;
        }
        switch (item.getType()) {
            case 5:
                return FeedAction.VIDEO;
            case 12:
                return FeedAction.EDIT_PAGE;
            case 7:
            case 8:
            case 28:
                return FeedAction.PAGE;
            case 11:
                return FeedAction.TODO;
            case 9:
                return FeedAction.JOIN_MEET;
            case 22:
                return FeedAction.SIGN;
            case 2:
            case 15:
            case 24:
                return FeedAction.FLOW;
            case 14:
                return FeedAction.BEGINNING_EDIT;
            case 25:
                return FeedAction.TODO_ACTIVITIES;
            default:
                return null;
        }
    }

    private Object getTapExtra(DecoratedFeed item) {
        switch (item.getType()) {
            case 11:
            case 25:
                return item.getFeed().getTodo();
            case 14:
                return item.getFeed().getViewer().getDescription();
            default:
                return null;
        }
    }

    private View.OnClickListener actionOf(final FeedAction action, final DecoratedFeed item, final Object extra) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFeedAction(action, item, v, extra);
                }
            }
        };
    }

    private View.OnLongClickListener longActionOf(final FeedAction action, final DecoratedFeed item) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onFeedAction(action, item, v, null);
                }
                return true;
            }
        };
    }

    /**
     * A bot's message offers its buttons: the feed's display status holds them as
     * {"buttons":[{"text", "action", "primary", "args", "meta"}]}; a tap reports MXBUTTON with the
     * button's action, primary value, args and meta in the view's tags 1 to 4.
     */
    private void bindButtons(ViewHolder holder, DecoratedFeed item) {
        Bot bot = item.getFeed().getBot();
        if (bot == null) {
            return;
        }
        JSONArray buttons = item.getFeed().getDisplayStatus().optJSONArray("buttons");
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject b;
            try {
                b = buttons.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            Button button = new Button(context);
            button.setText(b.optString("text"));
            button.setTag(R.id.tag_key_1, b.optString("action"));
            button.setTag(R.id.tag_key_2, b.optString("primary", null));
            button.setTag(R.id.tag_key_3, b.optString("args", null));
            button.setTag(R.id.tag_key_4, b.optString("meta", null));
            button.setOnClickListener(actionOf(FeedAction.MXBUTTON, item, null));
            holder.buttonsLayout.addView(button);
        }
        holder.buttonsLayout.setVisibility(buttons.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An e-mail sent to the chat offers its attachments: a tap on one's name opens it (EMAIL_RESOURCE), its Share
     * shares its link (EMAIL_RESOURCE_SHARE); the extra is the attachment's index in the feed's resources.
     */
    private void bindEmailResources(ViewHolder holder, DecoratedFeed item) {
        if (TextUtils.isEmpty(item.getFeed().getEmailSubject())) {
            return;
        }
        List<PageResource> resources = item.getFeed().getPageResources();
        if (resources.isEmpty()) {
            return;
        }
        // one line of buttons per attachment
        holder.buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < resources.size(); i++) {
            LinearLayout line = new LinearLayout(context);
            Button open = new Button(context);
            open.setText(resources.get(i).getName());
            open.setOnClickListener(actionOf(FeedAction.EMAIL_RESOURCE, item, i));
            line.addView(open);
            Button share = new Button(context);
            share.setText(R.string.Share);
            share.setOnClickListener(actionOf(FeedAction.EMAIL_RESOURCE_SHARE, item, i));
            line.addView(share);
            holder.buttonsLayout.addView(line);
        }
        holder.buttonsLayout.setVisibility(View.VISIBLE);
    }

    private static boolean isContact(Feed feed) {
        String name = feed.getFileDisplayName();
        return name != null && name.toLowerCase().endsWith(".vcf");
    }

    /**
     * A shared contact card (.vcf file) shows the person's name once the card is loaded; the
     * first bind fetches the card's content path and parses it in the background.
     */
    private void bindContact(ViewHolder holder, DecoratedFeed item, View row) {
        Feed feed = item.getFeed();
        if (!isContact(feed)) {
            return;
        }
        if (item.getVCard() != null) {
            bindVCard(holder, item, item.getVCard());
            return;
        }
        PageResource resource = feed.getOriginalResource();
        if (resource == null) {
            return;
        }
        resource.requestContentPath(new ContactVCardListener(this, resource, item, holder));
    }

    /**
     * Shows the contact's formatted name and keeps the card on the row under tag_key_2 of the text
     * (SAVE_CONTACT reads it there); a long tap on the text saves the contact.
     */
    void bindVCard(ViewHolder row, DecoratedFeed decoratedFeed, VCard vCard) {
        if (row.progressBar.getTag() != decoratedFeed || vCard == null) {
            return;
        }
        String name = vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : null;
        if (name != null) {
            row.contentText.setText(name);
        }
        row.contentText.setTag(R.id.tag_key_2, vCard);
        row.contentText.setOnLongClickListener(longActionOf(FeedAction.SAVE_CONTACT, decoratedFeed));
    }
}
