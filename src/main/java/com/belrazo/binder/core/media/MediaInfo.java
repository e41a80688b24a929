package com.belrazo.binder.core.media;

import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.vo.PlayState;

/**
 * The media (voice message) of a post, with the play state its list row shows.
 */
public class MediaInfo {
    private final String path;
    private final long duration;
    private PlayState playState = PlayState.NORMAL;

    private MediaInfo(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public static MediaInfo fromPost(PostEntity post) {
        return new MediaInfo(post.getMediaPath(), post.getMediaDuration());
    }

    /**
     * The voice message's length in ms.
     */
    public long getDuration() {
        return duration;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public void setPlayState(PlayState playState) {
        this.playState = playState;
    }
}
