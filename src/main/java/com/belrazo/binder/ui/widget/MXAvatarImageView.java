/*
 * onDraw draws everything: it clips to a circle or a rounded square and fills with the picture, or
 * with a grey fill and centred initials when no drawable is set. It then strokes the border and
 * the presence dot outside the clip. setAvatar and setAvatarPictureResource choose the source, and
 * the other setters only change paints or flags and invalidate.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.File;

/**
 * A user's avatar: the picture at a local path when there is one, else the initials on a coloured
 * disc. Optional border and presence dot; the shape is a circle (0) or a rounded square (1).
 */
public class MXAvatarImageView extends AppCompatImageView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint presencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private String initials;
    /**
     * 0 gives a circle; any other value gives the rounded square.
     */
    private int shapeType;
    private boolean showPresence;
    private boolean online;

    public MXAvatarImageView(Context context) {
        super(context);
        init();
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(Color.rgb(0x8E, 0x99, 0xA4));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // Width 0 means no border is drawn until a border setter gives a positive width.
        borderPaint.setStrokeWidth(0);
        presencePaint.setColor(Color.rgb(0x2B, 0xB6, 0x73));
    }

    /**
     * Shows the picture at path when that file exists, else the initials.
     */
    public void setAvatar(String path, String initials) {
        this.initials = initials;
        Bitmap bitmap = null;
        // An empty or missing path, a directory, or a file that fails to decode leaves no
        // drawable, so the initials show.
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            setImageDrawable(null);
        } else {
            setImageBitmap(bitmap);
        }
        // Redraws so that new initials appear even when the drawable itself did not change.
        invalidate();
    }

    /**
     * A fixed picture (team or placeholder avatars); 0 clears it.
     */
    public void setAvatarPictureResource(int resId) {
        initials = null;
        if (resId == 0) {
            setImageDrawable(null);
        } else {
            setImageResource(resId);
        }
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setBorderWidth(int widthDp) {
        // Converts dp to pixels with the screen density; for example, 2 dp at density 3 gives a 6
        // px stroke.
        borderPaint.setStrokeWidth(widthDp * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void setBorder(int widthPx, int color) {
        borderPaint.setStrokeWidth(widthPx);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShowPresence(boolean show) {
        showPresence = show;
        invalidate();
    }

    /**
     * Shows the presence dot in the online colour, or hides it.
     */
    public void setOnline(boolean online) {
        // Ties the dot to the status: going offline hides it even after setShowPresence(true),
        // since onDraw needs both flags.
        this.online = online;
        showPresence = online;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // The circle's radius is half the shorter side; the square's corners are an eighth of the
        // width, for example 12 px on a 96 px avatar.
        float radius = shapeType == 0 ? Math.min(getWidth(), getHeight()) / 2f : getWidth() / 8f;
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        if (getDrawable() == null) {
            canvas.drawRect(bounds, fillPaint);
            if (!TextUtils.isEmpty(initials)) {
                textPaint.setTextSize(getHeight() * 0.4f);
                // Ascent is negative, so subtracting half of descent + ascent moves the baseline
                // below the midline and centres the glyphs vertically.
                float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(initials, getWidth() / 2f, y, textPaint);
            }
        } else {
            super.onDraw(canvas);
        }
        canvas.restore();
        // Drawn after restore so the stroke is not clipped; the half-width inset keeps its outer
        // edge inside the view.
        if (borderPaint.getStrokeWidth() > 0) {
            float inset = borderPaint.getStrokeWidth() / 2f;
            bounds.inset(inset, inset);
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
        if (showPresence && online) {
            // The dot's radius is an eighth of the width, and it touches the right and bottom
            // edges.
            float r = getWidth() / 8f;
            canvas.drawCircle(getWidth() - r, getHeight() - r, r, presencePaint);
        }
    }
}
