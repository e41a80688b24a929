package com.belrazo.binder.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * @return the file path for small thumbnail
     */
    public static String saveSmallThumbnail(Bitmap cover) {
        return saveScaledBitmap(cover, 100, 100);
    }

    /**
     * @return the file path for medium thumbnail
     */
    public static String saveMediumThumbnail(Bitmap cover) {
        return saveScaledBitmap(cover, 200, 200);
    }

    /**
     * @return the file path for large thumbnail
     */
    public static String saveLargeThumbnail(Bitmap cover) {
        return saveScaledBitmap(cover, 400, 400);
    }

    /**
     * createScaledBitmap and save as file
     *
     * @return the file path of the saved bitmap
     */
    public static String saveScaledBitmap(Bitmap cover, int dstWidth, int dstHeight) {
        // Scales to exactly dstWidth x dstHeight, so a non-square cover is stretched, not cropped.
        Bitmap scaleCover = Bitmap.createScaledBitmap(cover, dstWidth, dstHeight, false);
        String path = saveBitmapToDefaultFile(scaleCover, true);
        // createScaledBitmap can return the source itself when the size already matches; the
        // identity check keeps the caller's bitmap alive.
        if (scaleCover != null && !scaleCover.isRecycled() && scaleCover != cover) {
            scaleCover.recycle();
        }
        return path;
    }

    /**
     * compress &amp; save a bitmap which is already a content ratio scaled bitmap.
     */
    public static String compressAndSave(Bitmap scaledBitmap, int imageSource, File outputFile) {
        // Returns null for a null or recycled input.
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            Bitmap bitMap = scaledBitmap;
            // scale the bitmap again
            bitMap = scaleBitmap(bitMap, 380, 336);
            // store to local
            String path = saveBitmapToFile(bitMap, true, Bitmap.CompressFormat.JPEG, outputFile);
            // Recycles only the intermediate copy, never the caller's bitmap.
            if (bitMap != null && bitMap != scaledBitmap && !bitMap.isRecycled()) {
                bitMap.recycle();
            }

            // Only when imageSource is 2 does this method also recycle the caller's bitmap;
            // otherwise the caller keeps ownership.
            if (imageSource == 2 && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();

            }

            return path;
        }
        return null;
    }

    /**
     * scale bitmap to target size.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        float ws = (float) width / bitmap.getWidth();
        float hs = (float) height / bitmap.getHeight();

        // The smaller ratio keeps both sides within the target box.
        float scale = ws < hs ? ws : hs;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Bitmap.createBitmap throws on a non-positive size, so drawables without an intrinsic
        // size (reported as -1) cannot be converted.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Check whether image size of a input file is at least equals to (maxWidth, maxHeight)?
     *
     * @param maxWidth  the minimum width of the image size
     * @param maxHeight the minimum height of the image size
     *
     * @return true if file exist &amp; with at least (maxWidth, maxHeight) size
     */
    public static boolean isImageSizeAtLeast(Context context, Uri uri, int maxWidth, int maxHeight) {
        if (uri == null)
            return false;

        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Decode image size into a bitmap without really allocating it
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the header; outWidth and outHeight stay -1 if decoding fails, so a
            // positive minimum then yields false.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            return o.outWidth >= maxWidth && o.outHeight >= maxHeight;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
        return false;
    }

    /**
     * Save Bitmap to default jpeg File
     *
     * @return file path or null, if any error
     */
    public static String saveBitmapToDefaultFile(Bitmap bitmap, boolean compress) {
        return saveBitmapToFile(bitmap, compress, Bitmap.CompressFormat.JPEG, ImageFileUtils.createImageFile());
    }

    /**
     * Save Bitmap to the given local file
     *
     * @param format may be JPEG or PNG(lossless)
     *
     * @return file path or null, if any error
     */
    public static String saveBitmapToFile(Bitmap bitmap, boolean compress,
                                          Bitmap.CompressFormat format,
                                          File file) {
        // A null file, for example from createImageFile, yields null rather than an exception.
        if (bitmap == null || bitmap.isRecycled() || file == null) {
            return null;
        }

        FileOutputStream fos = null;
        boolean result;
        try {
            fos = new FileOutputStream(file);
            // Quality is ignored for PNG, which is lossless.
            int quality = compress ? 90 : 85;
            result = bitmap.compress(format, quality, fos);
            // Closing here surfaces close errors before the path is returned; the second close in
            // finally is then a no-op.
            fos.close();
            if (result) {
                return file.getAbsolutePath();
            }
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draw text to a bitmap, the text color, text size, text content need developers set. Notes:
     * Default background color is transparent
     */
    public static Bitmap textToBitmap(float textSize, int textColor, String text) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(textColor);
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Width is truncated from measureText. Height spans ascent to descent (ascent is
        // negative), e.g. ascent -28 and descent 7 give 35 px. Empty text gives width 0, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(text),
                fontMetricsInt.descent - fontMetricsInt.ascent,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The baseline sits below the top by leading minus ascent, e.g. 0 - (-28) = 28 px.
        canvas.drawText(text, 0, fontMetricsInt.leading - fontMetricsInt.ascent, paint);
        canvas.save();
        return bitmap;
    }

}
