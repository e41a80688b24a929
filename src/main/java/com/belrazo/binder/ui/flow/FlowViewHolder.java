/*
 * Binds one feed row: the actor name, a date label and a content string chosen by view type go
 * into whichever of the three text views the layout has. Taps are passed on to a listener. Each
 * view is looked up by id and null-checked, so one holder serves layouts that lack some of them.
 * The item field ties bind to onClick: bind sets it, and onClick ignores taps until a non-null
 * item is bound.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.util.DateLabels;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;

/**
 * One feed row of a flow (view types of FlowAdapter.getFeedViewType): the actor, the time and,
 * by type, the comment text (102, 107), the voice clip (103), the attachment name (104) or the
 * operation summary (105, 106). Long press opens the screen's context menu. The adapter maps the
 * position to its feed, header included.
 */
public class FlowViewHolder extends BaseViewHolder implements View.OnClickListener {

    public interface FlowViewHolderListener {
        void onAttachmentClicked(View view, DecoratedFeed feed);

        void onAudioClicked(View view, DecoratedFeed feed);
    }

    private final FlowAdapter adapter;
    private final FlowViewHolderListener listener;
    private final int viewType;
    private final boolean readOnly;
    private final TextView nameView;
    private final TextView timeView;
    private final TextView contentView;
    /**
     * Created only for view type 103 rows; every other type leaves it null, so bind and any
     * outside caller must check it first.
     */
    public final AudioRowController audioRow;
    private DecoratedFeed item;

    public FlowViewHolder(View itemView, FlowAdapter adapter, FlowViewHolderListener listener, int viewType, int headerOffset, boolean readOnly) {
        super(itemView);
        this.adapter = adapter;
        this.listener = listener;
        this.viewType = viewType;
        this.readOnly = readOnly;
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        contentView = (TextView) itemView.findViewById(R.id.tv_comment_content);
        audioRow = viewType == 103 ? new AudioRowController(itemView) : null;
        // When the layout has a play button, it shares this click handler with the whole row, and
        // the listener receives whichever of the two views was tapped.
        View playButton = itemView.findViewById(R.id.iv_play_btn);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        itemView.setOnClickListener(this);
        // Read-only rows take no long presses.
        itemView.setLongClickable(!readOnly);
    }

    public void setMaxLines(int maxLines) {
        if (contentView != null) {
            contentView.setMaxLines(maxLines);
        }
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        if (contentView != null) {
            contentView.setEllipsize(ellipsize);
        }
    }

    @Override
    public void bind(int position) {
        // Replaced on every bind because holders are recycled; a null item leaves the views with
        // the previous row's text but stops onClick from reporting it.
        item = adapter.getFeedItem(position);
        if (item == null) {
            return;
        }
        Feed feed = item.getFeed();
        if (nameView != null) {
            nameView.setText(FeedItemUtil.getActorName(feed));
        }
        if (timeView != null) {
            timeView.setText(DateLabels.formatDateOrToday(feed.getCreatedTime()));
        }
        if (contentView != null) {
            contentView.setText(getContentText(feed));
        }
        if (audioRow != null) {
            audioRow.bind(item);
        }
    }

    private String getContentText(Feed feed) {
        // Types 102 and 107 prefer the related post's text and fall back to the feed's message
        // text when there is no post. Type 103 shows an empty string because audioRow renders the
        // clip. Any other type, such as 105, uses the message text.
        switch (viewType) {
            case 102:
            case 107:
                PostEntity post = FeedItemUtil.getRelatedItem(feed);
                return post != null ? post.getText() : FeedItemUtil.getMessageText(feed);
            case 104:
                return feed.getFileDisplayName();
            case 103:
                return "";
            default:
                return FeedItemUtil.getMessageText(feed);
        }
    }

    @Override
    public void onClick(View view) {
        if (item == null || listener == null) {
            return;
        }
        // Only types 103 and 104 report taps; taps on other types do nothing.
        if (viewType == 103) {
            listener.onAudioClicked(view, item);
        } else if (viewType == 104) {
            listener.onAttachmentClicked(view, item);
        }
    }
}
