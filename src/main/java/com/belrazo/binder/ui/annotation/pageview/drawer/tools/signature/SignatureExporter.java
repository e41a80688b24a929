package com.belrazo.binder.ui.annotation.pageview.drawer.tools.signature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a signature (or initials) bitmap to a PNG file in a folder, and draws a typed signature
 * into a bitmap.
 */
public class SignatureExporter {
    private static final String TAG = "SignatureExporter";
    private static final float TEXT_SIZE = 120f;

    private final String dir;
    private final boolean initials;
    private Bitmap bitmap;

    public SignatureExporter(String dir, boolean initials) {
        this.dir = dir;
        this.initials = initials;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Writes the bitmap to a new PNG file and returns its path; null without a bitmap or when the
     * file cannot be written.
     */
    public String export() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "export: cannot make {}", dir);
        }
        File file = new File(folder, (initials ? "initials_" : "signature_") + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "export", e);
            return null;
        }
        return file.getPath();
    }

    /**
     * The text in the typeface, black on transparent, on a bitmap just large enough for it.
     */
    public static Bitmap createTextBitmap(String text, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        paint.setTypeface(typeface);
        String value = text == null ? "" : text;
        int width = Math.max(1, (int) Math.ceil(paint.measureText(value)) + 20);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 20);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(value, 10, 10 - metrics.ascent, paint);
        return bitmap;
    }
}
