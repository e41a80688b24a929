package com.belrazo.binder.ui.flow;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.media.MediaInfo;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.PlayState;
import com.belrazo.common.framework.R;

/**
 * The voice part of a feed row: a play/stop button, a download spinner and the clip length. It
 * draws the play state kept in the feed's MediaInfo; the player sets that state.
 */
public class AudioRowController {
    public final View containerView;
    private final ImageView playButton;
    private final View loadingView;
    private final TextView timerView;

    public AudioRowController(View containerView) {
        this.containerView = containerView;
        this.playButton = (ImageView) containerView.findViewById(R.id.iv_play_btn);
        this.loadingView = containerView.findViewById(R.id.pb_audio_loading);
        this.timerView = (TextView) containerView.findViewById(R.id.tv_timer_conter);
    }

    /**
     * Shows the feed's clip; the container keeps the feed as its tag so a recycled row can be
     * told apart.
     */
    public void bind(DecoratedFeed feed) {
        containerView.setTag(feed);
        MediaInfo info = feed == null ? null : feed.getFileInfo();
        PlayState state = info == null ? PlayState.NORMAL : info.getPlayState();
        if (playButton != null) {
            playButton.setImageResource(state == PlayState.PLAYING ? R.drawable.chat_record_stop : R.drawable.play_button);
            playButton.setVisibility(state == PlayState.DOWNLOAD ? View.INVISIBLE : View.VISIBLE);
            playButton.setActivated(state == PlayState.PLAYING);
        }
        if (loadingView != null) {
            loadingView.setVisibility(state == PlayState.DOWNLOAD ? View.VISIBLE : View.GONE);
        }
        if (timerView != null) {
            timerView.setText(info == null ? "" : DateUtils.formatElapsedTime(info.getDuration() / 1000));
        }
    }
}
