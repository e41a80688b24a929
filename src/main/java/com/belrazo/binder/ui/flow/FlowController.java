package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.core.media.MediaInfo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.util.Log;

import java.io.IOException;

/**
 * Plays the voice clip of a feed (a comment with media) in a chat or flow screen. One clip plays
 * at a time; a clip whose file is not local yet is fetched first. The screen's orientation is
 * locked while a clip plays. The listener redraws the feed's row on each state change and may
 * start the next clip when one finishes.
 */
public class FlowController {
    private static final String TAG = "FlowController";

    public interface FlowChangeListener {
        /** The feed's clip finished playing. */
        void onPlayCompleted(DecoratedFeed feed);

        /** The feed's play state changed; its row must be redrawn. */
        void updateFeedItem(DecoratedFeed feed);
    }

    private FlowChangeListener listener;
    private MediaPlayer player;
    private DecoratedFeed current;

    public FlowController(FlowChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the feed's clip. Playing the clip that already plays stops it.
     */
    public void play(final DecoratedFeed feed) {
        if (feed == null || feed.getFeed() == null) {
            return;
        }
        boolean same = current != null && isShowingFeed(feed.getFeed());
        stop();
        if (same) {
            return;
        }
        final PostEntity post = FeedItemUtil.getRelatedItem(feed.getFeed());
        if (post == null || !post.getHasMedia()) {
            Log.w(TAG, "play: feed {} has no media", feed.getFeed().getId());
            return;
        }
        current = feed;
        String path = post.getMediaPath();
        if (!TextUtils.isEmpty(path)) {
            start(feed, path);
            return;
        }
        setState(feed, PlayState.DOWNLOAD);
        post.uploadMedia(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String key, String value) {
                if (current == feed) {
                    String localPath = post.getMediaPath();
                    if (TextUtils.isEmpty(localPath)) {
                        localPath = value;
                    }
                    start(feed, localPath);
                }
            }

            @Override
            public void onLongChanged(String key, long oldVal, long newVal) {
            }

            @Override
            public void onIntChanged(String key, int oldVal, String newVal) {
            }
        });
    }

    private void start(final DecoratedFeed feed, String path) {
        Log.d(TAG, "start: {}", path);
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (listener != null) {
                        listener.onPlayCompleted(feed);
                    }
                }
            });
            player.prepare();
            player.start();
            lockOrientation(true);
            setState(feed, PlayState.PLAYING);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start: cannot play {}", path, e);
            stop();
        }
    }

    private void setState(DecoratedFeed feed, PlayState state) {
        MediaInfo info = feed.getFileInfo();
        if (info != null) {
            info.setPlayState(state);
        }
        if (listener != null) {
            listener.updateFeedItem(feed);
        }
    }

    private void lockOrientation(boolean lock) {
        if (listener instanceof Fragment) {
            Activity activity = ((Fragment) listener).getActivity();
            if (activity != null) {
                AppUtils.lockOrientation(lock, activity);
            }
        }
    }

    /**
     * True while a clip plays or is being fetched.
     */
    public boolean isActive() {
        return current != null;
    }

    public boolean isShowingFeed(Feed feed) {
        return current != null && feed != null && TextUtils.equals(current.getFeed().getId(), feed.getId());
    }

    /**
     * Stops the clip that plays, if any, and redraws its row.
     */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: player not started");
            }
            player.release();
            player = null;
        }
        if (current != null) {
            DecoratedFeed feed = current;
            current = null;
            lockOrientation(false);
            setState(feed, PlayState.NORMAL);
        }
    }

    public void release() {
        stop();
        listener = null;
    }
}
