/*
 * Backs a list of pinned or favorited feed items: newView inflates a row layout for each view type
 * and keeps its widgets in a ViewHolder, and bindView fills them from the DecoratedFeed at each
 * position, using text from an ItemLabeler. Clicks on a row's indicator go to the
 * OnIndicatorClickListener, while clicks on a play button drive one shared MediaPlayer through
 * togglePlayback and startPlayback. Those two methods track the single playingItem and set its
 * PlayState before refreshing the list. The player lives until the owning Activity is destroyed,
 * when a lifecycle callback releases it, and togglePlayback builds a new one if needed.
 * sortAndRefresh orders items with the newest favorite first.
 */
package com.belrazo.binder.favorites;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.flow.AudioRowController;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.common.framework.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Comparator;

public class PinnedItemAdapter extends ThreadSafeListAdapter<DecoratedFeed> implements View.OnClickListener {
    /**
     * Formats seconds with at least one integer digit and one decimal, then "s"; for example 3.46f
     * becomes "3.5s" and 0.0f becomes "0.0s".
     */
    public static final DecimalFormat durationFormat = new DecimalFormat("#0.0s");

    /**
     * Set by casting the constructor's Context, and used both for orientation locking and to match
     * the destroy callback to this screen.
     */
    private Activity activity;
    private final ItemLabeler labelProvider;
    private OnIndicatorClickListener listener;
    /**
     * Read in newView to pick the indicator icon: 1 gives the bookmark icon, 2 the pin button, and
     * any other value keeps the layout's own image.
     */
    private int listMode;
    /**
     * Chooses black text when true and white when false, along with the audio progress drawable;
     * only newView reads it, so it affects only rows created after a change.
     */
    private boolean darkMode;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Compared by identity (==) in isItemPlaying and in the progress handler; cleared on stop,
     * completion, failed start and screen destruction.
     */
    private DecoratedFeed playingItem = null;
    /**
     * The progress handler writes to this bar and timerText, and updates only while the bar's tag
     * is the playingItem.
     */
    private ProgressBar progressBar = null;
    private TextView timerText = null;
    // Updates the progress bar and remaining time every 200 ms while audio plays
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Returning here without posting a new message ends the update loop: a different
            // message code, a stopped or released player, or a bar now showing another item all
            // stop it.
            if (msg.what != 1 || !isPlaying() || (DecoratedFeed) progressBar.getTag() != playingItem) {
                return;
            }
            // Within the last 400 ms the display snaps to the end: duration*100/duration gives
            // 100, and duration minus duration shows "0.0s".
            if ((mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) < 400) {
                progressBar.setProgress(mediaPlayer.getDuration() * 100 / mediaPlayer.getDuration());
                timerText.setText(durationFormat.format(((mediaPlayer.getDuration() - mediaPlayer.getDuration()) / 1000.0f)));
            } else {
                // Otherwise the bar shows the percent elapsed; for example position 1500 of 6000
                // ms gives 25, and the 4500 ms left show "4.5s".
                progressBar.setProgress(100 * mediaPlayer.getCurrentPosition()
                        / mediaPlayer.getDuration());
                timerText.setText(durationFormat.format(((mediaPlayer.getDuration()
                        - mediaPlayer.getCurrentPosition()) / 1000.0f)));
            }

            // Reposting itself keeps updates coming every 200 ms until a check above fails or
            // completion or destruction removes pending messages.
            sendMessageDelayed(obtainMessage(1), 200);
        }
    };

    /**
     * Orders by getFavoriteTimestamp, largest first: comparing 200 with 100 returns -1, so the
     * item favorited at 200 comes first. A null entry compares equal to every item.
     */
    private static final Comparator<DecoratedFeed> newestFirst = new Comparator<DecoratedFeed>() {
        @Override
        public int compare(DecoratedFeed lhs, DecoratedFeed rhs) {
            if (lhs != null && rhs != null) {
                Feed lhsl = lhs.getFeed();
                Feed rhsl = rhs.getFeed();
                long a = lhsl.getFavoriteTimestamp();
                long b = rhsl.getFavoriteTimestamp();
                if (a > b) {
                    return -1;
                }

                if (a < b) {
                    return 1;
                }
            }

            return 0;
        }
    };

    public PinnedItemAdapter(Context context, int listMode, OnIndicatorClickListener listener, ItemLabeler labelProvider) {
        super(context);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        this.activity = (Activity) context;
        // The player is released when the screen that owns this adapter is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
            public void onActivityDestroyed(Activity a) {
                if (a != activity) {
                    return;
                }
                // Unregistering means the Application no longer references this callback, and
                // through it this adapter.
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                // Dropping pending progress messages stops the update loop before the player is
                // released.
                progressHandler.removeMessages(1);
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    // Nulling the field lets togglePlayback detect the released player and create
                    // a new one.
                    mediaPlayer = null;
                }
                playingItem = null;
            }
        });
        this.listMode = listMode;
        this.listener = listener;
        this.labelProvider = labelProvider;
    }

    private String formatTitle(Feed feed) {
        return FeedItemUtil.getMessageText(feed);
    }

    @Override
    protected void bindView(View view,  Context context, int position) {
        // The holder was attached in newView; fields that this row's layout lacks stay null, which
        // is why most uses below check for null.
        ViewHolder viewholder = (ViewHolder) view.getTag();
        String before = null;
        DecoratedFeed item = super.getItem(position);

        // The tag lets onClick hand the right item to the indicator listener.
        if(viewholder.indicator != null) viewholder.indicator.setTag(item);

        Feed feed = item.getFeed();
        // Without a labeler the title is set to null text.
        if (labelProvider != null)
            before= labelProvider.buildLabel(context, item);

        if (viewholder.title != null) viewholder.title.setText(before);

        switch (this.getItemViewType(position)) {
            case 0:
            case 5:
                if(viewholder.contentText != null) viewholder.contentText.setText(formatTitle(feed));
                break;
            case 1:
                if(viewholder.contentText != null) viewholder.contentText.setText(feed.getFileDisplayName());
                break;
            case 2:
                // When the labeler says the item is not text-only, the file name caption is shown
                // and the image hidden; otherwise the caption is hidden and the image of the
                // feed's first page, if there is one, is loaded.
                if(labelProvider != null && !labelProvider.isTextOnly(item)) {
                    viewholder.contentText.setVisibility(View.VISIBLE);
                    viewholder.contentImage.setVisibility(View.GONE);

                    String captionText = feed.getFileDisplayName();
                    // A null file name skips setText, so a reused row keeps its previous caption
                    // text.
                    if (viewholder.contentText != null && captionText != null )
                        viewholder.contentText.setText(captionText);

                } else {
                    viewholder.contentText.setVisibility(View.GONE);
                    viewholder.contentImage.setVisibility(View.VISIBLE);

                    Page page = feed.getFirstPage();
                    if (page != null) {
                        ImageLoader.loadPageImage(page, viewholder.contentImage);
                    }
                }

                break;
            case 3:
                // Tagging the play button lets onClick pass this item to togglePlayback;
                // AudioRowController binds the rest of the audio row.
                viewholder.playButton.setTag(item);
                viewholder.audioController.bind(item);
                break;
            case 4:
                break;
        }

    }

    @Override
    protected View newView(Context context,  int position, ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();
        View viewlayout;
        // The layout is chosen from getItemViewType(position), not from the viewType argument.
        switch (this.getItemViewType(position)) {
            case 0:
            case 4:
            case 5:
                viewlayout = View.inflate(parent.getContext(), R.layout.row_pin_favorite_chat, null);
                holder.contentText = (TextView) viewlayout.findViewById(R.id.content);
                holder.contentText.setTextColor(darkMode ? Color.BLACK : Color.WHITE);
                break;
            case 1:
                viewlayout = View.inflate(parent.getContext(), R.layout.row_pin_favorite_file, null);
                holder.contentText = (TextView) viewlayout.findViewById(R.id.content);
                holder.contentText.setTextColor(darkMode ? Color.BLACK : Color.WHITE);
                break;
            case 2:
                viewlayout = View.inflate(parent.getContext(), R.layout.row_pin_favorite_pic, null);
                holder.contentImage = (ImageView) viewlayout.findViewById(R.id.content);
                holder.contentText = (TextView) viewlayout.findViewById(R.id.content_name);
                holder.contentText.setTextColor(darkMode ? Color.BLACK : Color.WHITE);
                break;
            case 3:
                viewlayout = View.inflate(parent.getContext(), R.layout.row_pin_favorite_audio, null);
                holder.playButton = (ImageView) viewlayout.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.audioProgress = (ProgressBar) viewlayout.findViewById(R.id.pb_audio_progressing);
                holder.audioProgress.setProgressDrawable(BinderAppManager.getDrawable2(darkMode ? R.drawable.progress_horizontal : R.drawable.progress_audio_comment));
                holder.audioLoading = (ProgressBar) viewlayout.findViewById(R.id.pb_audio_loading);

                holder.timerLabel = (TextView) viewlayout.findViewById(R.id.tv_timer_conter);
                holder.timerLabel.setTextColor(darkMode ? Color.BLACK : Color.WHITE);
                holder.audioController = new AudioRowController(viewlayout);
                break;
            default:
                // Types without a layout get an empty RelativeLayout; the lookups below then find
                // nothing, so the indicator and title setup is skipped.
                viewlayout = new RelativeLayout(parent.getContext());
                break;

        }

        holder.indicator = (ImageView) viewlayout.findViewById(R.id.indicator);
        // Only layouts that contain an indicator get the click handler and the listMode icon.
        if(holder.indicator != null){
            holder.indicator.setOnClickListener(this);
            switch(listMode) {
                case 1:
                    holder.indicator.setImageResource(R.drawable.ic_bookmark_on);
                    break;

                case 2:
                    holder.indicator.setImageResource(R.drawable.search_pin_button);
                    break;
            }

        }

        holder.title = (TextView) viewlayout.findViewById(R.id.title);
        if (holder.title != null) holder.title.setTextColor(darkMode ? Color.BLACK : Color.WHITE);

        viewlayout.setTag(holder);

        return viewlayout;
    }

    @Override
    public void onClick(View v) {
        // Routes the click by view id; both views carry the DecoratedFeed that bindView stored in
        // their tag.
        if(v.getId() == R.id.indicator) {
            if (listener != null) {
                listener.onIndicatorClick((DecoratedFeed) v.getTag());
            }
        }else if(v.getId() == R.id.iv_play_btn){
            DecoratedFeed item = (DecoratedFeed) v.getTag();
            togglePlayback(item);
        }
    }

    /**
     * Sorts the backing list in place with newestFirst, then redraws.
     */
    public void sortAndRefresh() {
        super.sort(newestFirst);
        super.notifyDataSetChanged();
    }

    /**
     * A single type is declared because getItemViewType returns one fixed value.
     */
    public int getViewTypeCount() {
        return 1;
    }

    // Every row uses the chat layout
    public int getItemViewType(int position) {
        return 5;
    }

    public interface ItemLabeler {
        boolean isTextOnly(DecoratedFeed item);
        String buildLabel(Context context, DecoratedFeed item);
    }
    public interface OnIndicatorClickListener {
        void onIndicatorClick(DecoratedFeed item);
    }

    /**
     * True only when item is the same object as playingItem and the player exists and is playing;
     * a reset or paused player counts as not playing.
     */
    private boolean isItemPlaying(DecoratedFeed item) {
        return item == playingItem && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private boolean isPathEmpty(String path) {
        return TextUtils.isEmpty(path);

    }
    private boolean isPlaying() {
        return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
    }

    private void togglePlayback(final DecoratedFeed item) {
        if(item == null)
            return;

        // The player is null here once the owning activity has been destroyed and released it.
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        // A second click on the playing item stops it: reset returns the player to idle,
        // orientation is unlocked, the row goes back to NORMAL and playingItem is cleared.
        if (isItemPlaying(item)) {
            mediaPlayer.reset();
            AppUtils.lockOrientation(false, activity);
            item.getFileInfo().setPlayState(PlayState.NORMAL);
            notifyDataSetChanged();
            playingItem = null;
        } else {
            // If another item is playing, it is stopped first and its row set to NORMAL;
            // playingItem is replaced below only if the new item has media.
            if (this.isPlaying()) {
                this.mediaPlayer.reset();
                AppUtils.lockOrientation(false, activity);
                playingItem.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();
            }

            PostEntity postData = null;
            int feedType = item.getType();
            // Type 102 takes the feed's board comment and 260 its page comment; any other type
            // leaves postData null, so nothing starts.
            if (feedType == 102) {
                postData = item.getFeed().getBoardComment();
            } else if (feedType == 260) {
                postData = item.getFeed().getPageComment();
            }

            if (postData != null && postData.getHasMedia()) {
                // playingItem is set before the path check, so an item waiting for download is
                // still the playingItem.
                playingItem = item;
                String filePath = postData.getMediaPath();
                if (isPathEmpty(filePath)) {
                    // With no local path yet, the row is marked DOWNLOAD and the player is left
                    // untouched.
                    item.getFileInfo().setPlayState(PlayState.DOWNLOAD);
                    notifyDataSetChanged();
                    return;
                }

                startPlayback(item, filePath);
            }

        }
    }
    private void startPlayback(final DecoratedFeed item, String filePath){
        if (!TextUtils.isEmpty(filePath)) {
            FileInputStream mFileInputStream = null;
            try {
                mFileInputStream = new FileInputStream(filePath);
                // The player reads from the stream's file descriptor, and prepare() blocks the
                // calling thread until the player is ready.
                mediaPlayer.setDataSource(mFileInputStream.getFD());
                mediaPlayer.prepare();
                // Orientation is locked only after prepare succeeds; the stop paths in
                // togglePlayback unlock it.
                AppUtils.lockOrientation(true, activity);
                mediaPlayer.start();
                item.getFileInfo().setPlayState(PlayState.PLAYING);
                notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                playingItem = null;
                item.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();

            } catch (IllegalArgumentException e) {
                playingItem = null;
                item.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();

            } catch (SecurityException e) {
                playingItem = null;
                item.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();

            } catch (IllegalStateException e) {
                playingItem = null;
                item.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();

            } catch (IOException e) {
                playingItem = null;
                item.getFileInfo().setPlayState(PlayState.NORMAL);
                notifyDataSetChanged();
            } finally {
                // The stream is closed whether or not playback started; a failure to close is only
                // printed.
                try {
                    if (mFileInputStream != null) {
                        mFileInputStream.close();
                    }

                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

            }

            // The listener is attached even after a failed start and replaces any earlier one.
            // Inside it, mediaPlayer is the callback's parameter, the player that finished, and
            // completion resets it, marks the row NORMAL, clears playingItem and stops the
            // progress loop.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();
                    item.getFileInfo().setPlayState(PlayState.NORMAL);
                    notifyDataSetChanged();
                    playingItem = null;
                    progressHandler.removeMessages(1);
                }
            });
        } else {
            // An empty path shows a failure toast and leaves the player and state unchanged.
            UiUtils.showToast(BinderAppManager.getAppContext(), R.string.Failed);
        }
    }

    /**
     * Each field is filled only by the layouts that contain that view; the audio fields are set
     * only for type 3 rows.
     */
    public static class ViewHolder {
        TextView timerLabel;
        ProgressBar audioLoading;
        ImageView playButton;
        public AudioRowController audioController;
        ImageView contentImage;
        TextView contentText;
        TextView title;
        ImageView indicator;
        ProgressBar audioProgress;
    }

}
