/*
 * View helpers: a pixel width that grows with a media duration, a click debouncer keyed by the
 * calling source line, and a text shrinker that fits a TextView's width. The debouncer keeps a
 * static map from caller location to last click time, shared by every caller and cleared once it
 * holds more than 1000 entries.
 */
package com.belrazo.binder.ui.util;

import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.app.BinderAppManager;

import java.util.HashMap;
import java.util.Map;

public class ViewUtils {

    private static Map<String, Long> lastClickTimes = new HashMap<String, Long>();
    private static int clickIntervalMillis = 600;

    public static int getTimeBasedWidth(long duration) {
        // Durations up to 10 seconds get a fixed 30dp. Each further second adds 120dp in pixels,
        // integer-divided by 50. For example, at 3x density 30dp is 90px and 120dp is 360px, so
        // 360/50 is 7 and 20 seconds gives 90+7*10=160px.
        int totalTimeInSeconds = (int) duration / 1000;
        if (totalTimeInSeconds <= 10) {
            return UiUtils.dpToPx(BinderAppManager.getContext(), 30);
        }

        return UiUtils.dpToPx(BinderAppManager.getContext(), 30) + UiUtils.dpToPx(BinderAppManager.getContext(), 120)
                / 50
                * (totalTimeInSeconds - 10);
    }

    public static boolean isDuplicateClick() {
        if (lastClickTimes.size() > 1000) {
            lastClickTimes.clear();
        }
        StackTraceElement[] eles = new Throwable().getStackTrace();
        // Index 1 is the direct caller of this method. Its file name and line number form the key,
        // so calls from the same source line share one debounce slot.
        StackTraceElement ele = eles[1];
        String key = ele.getFileName() + ele.getLineNumber();
        Long lastClickTime = lastClickTimes.get(key);
        long currentTime = System.currentTimeMillis();
        lastClickTimes.put(key, currentTime);
        // On a first call the last time counts as 0, so the interval is huge and no duplicate is
        // reported. A clock that steps backwards gives a non-positive interval, which is also not
        // a duplicate.
        long clickInterval = currentTime - (lastClickTime == null ? 0 : lastClickTime);
        if (clickInterval > 0 && clickInterval < clickIntervalMillis) {
            return true;
        }
        return false;
    }

    /**
     * Sets the text size to maxSize (in pixels) and shrinks it so that the text fits the view's
     * width, but not below minSize.
     */
    public static void fitTextSize(TextView textView, int maxSize, int minSize) {
        TextPaint paint = textView.getPaint();
        int targetWidth = textView.getWidth();
        if (targetWidth == 0)
            return;
        // The size is reset to the maximum before measuring, so repeated calls don't start from an
        // already shrunk size. For example, a 300px width with text 400px wide at size 40 gives a
        // scale of 0.75 and a size of 30, floored at minSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        float strSize = paint.measureText(textView.getText().toString());
        float scale = (float) targetWidth / strSize;

        if (scale <= 1.0f) {
            float finalSize = (float) maxSize * scale;
            finalSize = Math.max(minSize, finalSize);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalSize);
        }
    }
}
