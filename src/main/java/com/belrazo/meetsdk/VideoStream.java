package com.belrazo.meetsdk;

/**
 * A participant's video stream as the meet reports it: only its frame size here (the stream's
 * pixels are a device's and are not rendered).
 */
public class VideoStream {

    /**
     * The frame size of a stream, in pixels.
     */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
