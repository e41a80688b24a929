package com.belrazo.meetsdk.video;

import com.belrazo.meetsdk.RoomController;

/**
 * The camera device of a meet session's video (VideoProvider implements it).
 */
public interface VideoManager extends RoomController {

    interface VideoLeftListener {
        void onVideoLeft(RoomController controller);
    }
}
