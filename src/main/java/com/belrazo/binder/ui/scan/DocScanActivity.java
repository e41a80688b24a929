/*
 * Loops between the camera and an Add/Done dialog, collecting the paths of non-empty photos in
 * pages. On Done, on a closed camera, or when the camera cannot be started, it turns the photos
 * into a PDF in the cache's scan folder and deletes them. The photo in progress is tracked in
 * pendingPage. Both pendingPage and pages are saved across recreation, so a camera result can land
 * after the activity is rebuilt.
 */
package com.belrazo.binder.ui.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.CameraIntents;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Document scan: the camera takes one photo per page (the user adds pages until Done), and the
 * pages become one PDF (A4 pages, each photo fitted and centred). The result is RESULT_OK with the
 * extra "file_name" = the PDF's absolute path; nothing taken gives RESULT_CANCELED.
 */
public class DocScanActivity extends Activity {
    private static final String TAG = "DocScanActivity";
    private static final int REQUEST_CAPTURE = 1;
    /** A4 at 72 dpi, in PDF points. */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    /**
     * The blank border kept on each side, in points. With the A4 size it leaves 547 by 794 points
     * for the photo.
     */
    private static final int MARGIN = 24;

    private final ArrayList<String> pages = new ArrayList<>();
    private File pendingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("pages");
            if (saved != null) {
                pages.addAll(saved);
            }
            String pending = savedInstanceState.getString("pending");
            pendingPage = pending == null ? null : new File(pending);
            // Pages already taken with no photo pending is the state while the Add/Done dialog is
            // up, so the dialog is shown again. With a photo pending, the camera's result arrives
            // in onActivityResult instead.
            if (pendingPage == null && !pages.isEmpty()) {
                askForMorePages();
            }
        } else {
            // A fresh start goes straight to the camera.
            capturePage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("pages", pages);
        if (pendingPage != null) {
            outState.putString("pending", pendingPage.getAbsolutePath());
        }
    }

    private File getScanDir() {
        File dir = new File(getCacheDir(), "scan");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getScanDir: cannot create {}", dir);
        }
        return dir;
    }

    private void capturePage() {
        // Named by the current time in milliseconds, so each page gets its own file.
        pendingPage = new File(getScanDir(), "page_" + System.currentTimeMillis() + ".jpg");
        try {
            startActivityForResult(CameraIntents.createCaptureIntent(pendingPage), REQUEST_CAPTURE);
        } catch (RuntimeException e) {
            Log.e(TAG, "capturePage: no camera app", e);
            finishScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A photo is kept only if the camera reported success and the file has content; any other
        // outcome ends the scan.
        if (resultCode == RESULT_OK && pendingPage != null && pendingPage.length() > 0) {
            pages.add(pendingPage.getAbsolutePath());
            pendingPage = null;
            askForMorePages();
        } else {
            // The camera was closed: what was taken so far is the document.
            finishScan();
        }
    }

    private void askForMorePages() {
        new AlertDialog.Builder(this)
                .setMessage(BinderAppManager.getLocalizedString(R.string.Add) + "?")
                .setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        capturePage();
                    }
                })
                .setNegativeButton(R.string.Done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishScan();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void finishScan() {
        // The photos are deleted whatever the outcome, while the PDF stays in the scan folder for
        // the caller.
        String pdf = pages.isEmpty() ? null : writePdf();
        if (pdf == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("file_name", pdf);
            setResult(RESULT_OK, result);
        }
        for (String page : pages) {
            new File(page).delete();
        }
        finish();
    }

    /**
     * Returns the PDF's path, or null when no page could be written.
     */
    private String writePdf() {
        String name = "Scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".pdf";
        File out = new File(getScanDir(), name);
        PdfDocument document = new PdfDocument();
        int written = 0;
        try {
            for (String path : pages) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, a quarter of the pixels, to limit memory
                // per page; fit scales the photo to the page in any case.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // A photo that cannot be decoded is skipped, and no page number is used up for it,
                // because page numbers come from written.
                if (bitmap == null) {
                    continue;
                }
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, written + 1).create();
                PdfDocument.Page page = document.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, null, fit(bitmap.getWidth(), bitmap.getHeight()), null);
                document.finishPage(page);
                bitmap.recycle();
                written++;
            }
            // With no page written there is no file to create, and the finally block still closes
            // the document.
            if (written == 0) {
                return null;
            }
            FileOutputStream stream = new FileOutputStream(out);
            try {
                document.writeTo(stream);
            } finally {
                stream.close();
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "writePdf: {}", out, e);
            return null;
        } finally {
            // Runs on every exit, including the early returns.
            document.close();
        }
    }

    /** The photo scaled to fit the page inside the margins, keeping its proportions, centred. */
    static Rect fit(int width, int height) {
        // Example: a 4000 x 3000 photo decodes to 2000 x 1500. scale = min(547/2000, 794/1500) =
        // min(0.2735, 0.529) = 0.2735, which gives 547 x 410 at left 24 and top 216, that is
        // Rect(24, 216, 571, 626). Taking the smaller ratio keeps both sides inside the margins.
        int maxWidth = PAGE_WIDTH - 2 * MARGIN;
        int maxHeight = PAGE_HEIGHT - 2 * MARGIN;
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        int left = (PAGE_WIDTH - w) / 2;
        int top = (PAGE_HEIGHT - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }
}
