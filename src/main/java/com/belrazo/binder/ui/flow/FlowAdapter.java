/*
 * Backs a RecyclerView of DecoratedFeed rows, with an optional single header at position 0.
 * getItemViewType maps each feed to a view type through getFeedViewType, and onCreateViewHolder
 * inflates the matching layout into a FlowViewHolder. This adapter is registered as each holder's
 * listener, so attachment and audio clicks are forwarded to OnActionListener together with tag.
 * Data indexes are shifted by headerCount whenever they become adapter positions. addFeeds,
 * removeFeed and updateFeed change the list or notify the matching rows.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlowAdapter extends RecyclerView.Adapter<BaseViewHolder> implements FlowViewHolder.FlowViewHolderListener {
    protected static final String TAG = "FlowAdapter";
    private List<DecoratedFeed> items;
    /**
     * Passed to every FlowViewHolder when it is created.
     */
    private final boolean readOnly;

    public enum ActionType {
        AUDIO, MXBUTTON, ATTACHMENT, DECLINE_SIGN, SIGN
    }

    public interface OnActionListener {
        public void onFeedAction(ActionType action, DecoratedFeed feed, View actionView, Object tag);
    }

    private OnActionListener listener;
    private boolean hasHeader = false; //Do we have header which is hang on the adapter by setHeaderHolder
    private int headerCount = 0; //header count for adapter, by default 0
    private boolean useHeaderOffset = true; //do we need offset header count for position?
    /**
     * Returned as is for view type 101, so the same instance serves as the header.
     */
    private BaseViewHolder headerHolder;
    private Object tag; //passed to the listener with each action

    public FlowAdapter(OnActionListener listener) {
        this(listener, false);
    }

    public FlowAdapter(OnActionListener listener, boolean readOnly) {
        super();
        // Stable ids are off, so RecyclerView cannot match rows by id across changes.
        super.setHasStableIds(false);
        this.listener = listener;
        this.readOnly = readOnly;
    }

    // View types: 102 text, 103 audio, 104 attachment, 105 operation, 107 text message
    public static int getFeedViewType(Feed data) {
        int feedType = data.getType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);

        // Feed types 102, 260 and 605 pick 103 when their related comment has media and 102
        // otherwise. 606 picks 105 if its attachment was deleted and 104 if not, the long case
        // list maps to 105, three types map to 107, and any other type falls through to 102. For
        // example, type 260 whose page comment has media gives 103.
        switch (feedType) {
            case 102:
                if (isContentAvailable(data.getBoardComment()))
                    return 103;
                return 102;
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 1200:
            case 1201:
            case 1202:
                return 105;
            case 260:
                if (isContentAvailable(data.getPageComment()))
                    return 103;
                return 102;
            case 1222:
            case 1225:
            case 1227:
                return 107;
            case 605:
                if (isContentAvailable(data.getTodoComment()))
                    return 103;
                return 102;

            case 606:
                if (data.isTodoAttachmentDeleted())
                    return 105;
                return 104;

            default:
                break;
        }

        return 102;
    }

    private static boolean isContentAvailable(PostEntity comment) {
        // A null comment counts as having no media.
        return comment != null && comment.getHasMedia();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header only when a header holder has been set.
        if (hasHeader && position == 0)
            return 101;

        // Positions outside the data range, including an empty list, fall back to 102.
        if (getFeedItem(position) != null)
            return getFeedViewType(getFeedItem(position).getFeed());
        else return 102;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 101)
            return headerHolder;

        View view = null;
        switch (viewType) {
            case 104:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_attachment, parent, false);
                break;
            case 103:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_audio_message, parent, false);
                break;
            case 105:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_operation, parent, false);
                break;
            case 106:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_clip, parent, false);
                break;
            case 102:
            case 107:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_text_message, parent, false);
                break;
        }

        // With useHeaderOffset false the holder gets an offset of 0 instead of headerCount.
        return new FlowViewHolder(view, this, this, viewType, useHeaderOffset ? headerCount : 0, readOnly);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // A maxLines of 0 and a null ellipsize leave the holder's settings unchanged.
        if (maxLines != 0)
            ((FlowViewHolder) holder).setMaxLines(maxLines);

        if (ellipsize != null)
            ((FlowViewHolder) holder).setEllipsize(ellipsize);

        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    public void addFeeds(List<Feed> list) {
        if (items == null) {
            items = new ArrayList<DecoratedFeed>();
        }

        if (list == null) {
            return;
        }

        // The first element of the incoming list is compared with every feed in the loop; it is
        // never advanced.
        Feed lastFeed = list.isEmpty() ? null : list.get(0);
        for (Feed feed : list) {
            if (!FeedItemUtil.isDisplayable(feed)) { // filter not supported feed type
                Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                continue;
            }

            if (FeedItemUtil.isSignedBy(lastFeed, feed)) {
                Log.w(TAG, "addAll: signature created feed is not supported!");
                continue;
            }

            // Feeds are appended; with a header and three stored items, the new item lands at
            // index 3 and adapter position 4.
            int index = items.size();
            items.add(index, DecoratedFeed.of(feed));
            notifyItemInserted(index + headerCount);
        }
    }

    protected int getDataCount() {
        // The header is counted even when items is null, so a header-only adapter reports 1.
        int itemCount = items != null ? items.size() + headerCount : headerCount;
        return itemCount;
    }

    protected DecoratedFeed getFeedItem(int position) {
        // With a header, position 0 and positions past the data return null, and position 1 maps
        // to items[0].
        if (items == null || items.isEmpty() || position < headerCount || position >= items.size() + headerCount) {
            return null;
        }

        return items.get(position - headerCount);
    }

    public DecoratedFeed getNextItem(DecoratedFeed item) {
        if (items == null || items.size() == 0 || item == null) {
            return null;
        }
        int end = items.size();
        for (int i = 0; i < end; i++) {
            // Matching is by identity only; the last item or an item not in the list yields null.
            if (item == items.get(i)) {
                if (i == end - 1) {
                    return null;
                } else {
                    return items.get(i + 1);
                }
            }
        }

        return null;
    }

    public int findPosition(DecoratedFeed item) {
        if (item == null || items == null) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            // Matches by identity or by equal feed id and returns an adapter position, or -1 when
            // nothing matches.
            if (items.get(i) == item) {
                return i + headerCount;
            } else if (TextUtils.equals(items.get(i).getFeed().getId(), item.getFeed().getId())) {
                return i + headerCount;
            }
        }

        return -1;
    }

    private int maxLines;
    private TextUtils.TruncateAt ellipsize;

    public void removeFeed(Feed item) {
        // A null list is replaced by an empty one even when item is null.
        if (items == null) {
            items = new ArrayList<DecoratedFeed>();
        }

        if (item == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            DecoratedFeed feed = items.get(i);
            // Only the first item with the same id is removed; each stored feed's id is
            // dereferenced, so it must be non-null.
            if (feed.getFeed().getId().equals(item.getId())) {
                items.remove(feed);
                notifyItemRemoved(i + headerCount);
                break;
            }
        }
    }

    @Override
    public void onAttachmentClicked(View view, DecoratedFeed feed) {
        if (listener != null) {
            listener.onFeedAction(ActionType.ATTACHMENT, feed, view, tag);
        }
    }

    public void setItems(List<DecoratedFeed> items) {
        // Stores the given list itself with no notify call, and later add and remove calls modify
        // that same list.
        this.items = items;
    }

    public void setHeaderHolder(BaseViewHolder headerHolder) {
        // The header count is 0 or 1, depending only on whether a holder is given.
        headerCount = (headerHolder != null ? 1 : 0);
        hasHeader = headerCount != 0;
        this.headerHolder = headerHolder;
    }

    public void setUseHeaderOffset(boolean useHeaderOffset) {
        // Read in onCreateViewHolder, so it affects only holders created after this call.
        this.useHeaderOffset = useHeaderOffset;
    }

    public void updateFeed(Feed item) {
        if (items == null) {
            items = new ArrayList<DecoratedFeed>();
        }

        if (item == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            Feed feed = items.get(i).getFeed();
            if (feed.getId().equals(item.getId())) {
                // Only notifies the row; the stored DecoratedFeed is not replaced, so the row is
                // rebound from the existing object.
                notifyItemChanged(i + headerCount);
                break;
            }
        }
    }

    @Override
    public void onAudioClicked(View view, DecoratedFeed feed) {
        if (listener != null) {
            listener.onFeedAction(ActionType.AUDIO, feed, view, tag);
        }
    }

}
