/*
 * Draws a participant's label, centred, over whatever image this view shows. setRoster builds the
 * label from the participant's name and its audio and presenter flags, then calls invalidate.
 * onDraw sizes the text from the view width, shortens it with an ellipsis to fit, and paints it on
 * top of the image the superclass drew.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.meet.video.VideoParticipant;
import com.belrazo.common.framework.R;

public class MXAvatarImageView extends AppCompatImageView {
    /**
     * Static, so every avatar view shares one medium-weight typeface.
     */
    private static Typeface medium_typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private Paint paint;
    private String name;

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Align.CENTER);
        paint.setTypeface(medium_typeface);
        final float scale = getResources().getDisplayMetrics().density;
        // This density-based size only lasts until the first onDraw, which sets the size from the
        // view width instead.
        paint.setTextSize(9 * scale);
        this.name = "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int x = getWidth() / 2;

        // The text is 9 px for each 160 px of width, so a 320 px wide view draws 18 px text.
        paint.setTextSize(9 * ((float) getWidth() / 160));
        TextPaint tpaint = new TextPaint(paint);
        // Leaves 10 px of slack across the width; before setRoster the name is empty and nothing
        // visible is drawn.
        String text = TextUtils.ellipsize(name, tpaint, getWidth() - 10, TextUtils.TruncateAt.END).toString();
        // Centres the glyphs vertically, since ascent is negative: ascent -14 and descent 4 give
        // -5, so the baseline sits 5 px below the middle.
        int y = (int) (getHeight() / 2.0f - (paint.descent() + paint.ascent()) / 2 );
        canvas.drawText(text, x, y, paint);
    }

    public void setRoster(VideoParticipant participant) {
        name = participant.getName();
        // With audio on, presenters get the host-presenter suffix and others get the x_host
        // format; with audio off, only presenters change, and non-presenters keep the bare name.
        if (participant.isAudioEnabled()) {
            if (participant.isPresenter())
              name = name + " " + getContext().getString(R.string.host_presenter);
            else
                name = " " + getContext().getString(R.string.x_host, name);
        } else if (participant.isPresenter()) {
            name = " " + getContext().getString(R.string.x_presenter, name);
        }
        invalidate();
    }
}
