package com.belrazo.binder.core.media;

import android.net.Uri;

import java.io.File;
import java.util.Map;

/**
 * What a media pick returns: photos (also taken photos and picked locations) and videos, and the
 * size scaling the uploads use.
 */
public class MediaPickResult {

    /**
     * A picked or taken photo, or a picked location (then title, coordinates and location extras
     * are set and path is its map image).
     */
    public static class PhotoItem {
        public String path;
        public String originalPath;
        public Uri uri;
        public int width;
        public int height;
        public String caption;
        public Map<String, String> location;
        public String title;
        public double latitude;
        public double longitude;
        public Map<String, String> properties;
        public boolean mustSendOriginal;
        public boolean sendOriginal;
        /** A picked GIF's source address (isGif), and the time window a timed photo message shows in. */
        public String url;
        public boolean isGif;
        public long startTime;
        public long endTime;
    }

    /**
     * A picked or recorded video: its content URI and, once copied, its local file.
     */
    public static class VideoItem {
        public Uri uri;
        public File file;
        /** The local path of a video that has no content URI. */
        public String path;

        public String getName() {
            return file != null ? file.getName() : uri != null ? uri.getLastPathSegment() : null;
        }

        public long getSize() {
            return file != null ? file.length() : 0;
        }
    }

    /**
     * width x height scaled down, keeping the aspect ratio, to fit in maxWidth x maxHeight; never
     * scaled up. E.g. 2048 x 1536 in 1024 x 1024 gives 1024 x 768.
     */
    public static int[] getScaledSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            return new int[]{maxWidth, maxHeight};
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        return new int[]{Math.round(width * scale), Math.round(height * scale)};
    }
}
