/*
 * A Glide BitmapTransformation that draws a channel icon as a square bitmap whose side is the
 * smaller requested dimension. The source is scaled into a circle, optional initials are centred
 * on it, and both are drawn at reduced alpha when the channel is disabled. enabled and initials
 * are the only state. They feed the disk cache key, equals and hashCode, so Glide caches each
 * combination separately.
 */
package com.belrazo.mepsdk.social;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * A channel's icon: cut to a circle, with the given initials written over it (the user's own
 * channel without an org icon) and faded while the channel cannot be picked.
 */
class ChannelIconTransformation extends BitmapTransformation {
    /**
     * Fixed prefix of the cache key and hash code, which sets these keys apart from those of other
     * transformations.
     */
    private static final String ID = "com.belrazo.mepsdk.social.ChannelIconTransformation";

    private final boolean enabled;
    private final String initials;

    ChannelIconTransformation(boolean enabled, String initials) {
        this.enabled = enabled;
        // Null becomes "", so equals and the cache key never deal with null; an empty value draws
        // no text.
        this.initials = initials == null ? "" : initials;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Square output on the shorter side: a 200x120 request gives 120x120, and the source is
        // stretched to that square before it is used as the shader.
        int size = Math.min(outWidth, outHeight);
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, size, size, true);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Disabled icons are drawn at alpha 100 of 255, about 39% opacity.
        paint.setAlpha(enabled ? 255 : 100);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(initials)) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setAlpha(enabled ? 255 : 100);
            text.setTextSize(size / 2.5f);
            text.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of descent+ascent moves the baseline down to
            // centre the glyphs vertically; text size is the side divided by 2.5, which is 48px
            // for a 120px icon.
            canvas.drawText(initials, size / 2f, size / 2f - (text.descent() + text.ascent()) / 2, text);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + enabled + initials).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both fields match, which agrees with hashCode and the cache key.
        return o instanceof ChannelIconTransformation && ((ChannelIconTransformation) o).enabled == enabled
                && ((ChannelIconTransformation) o).initials.equals(initials);
    }

    @Override
    public int hashCode() {
        return (ID + enabled + initials).hashCode();
    }
}
