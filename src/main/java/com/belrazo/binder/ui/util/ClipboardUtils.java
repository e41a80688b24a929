/*
 * Wraps the system ClipboardManager to copy, read and clear plain text. Each method first gets the
 * manager from the given context. When the context is null, a method does nothing or returns null.
 */
package com.belrazo.binder.ui.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Copies text to, reads text from and clears the system clipboard.
 */
public class ClipboardUtils {

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = getManager(context);
        if (cm != null && text != null) {
            // The clip has a null label and holds the text as one plain-text item; null text
            // copies nothing.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    public static void copyText(Context context, CharSequence text) {
        copyToClipboard(context, text);
    }

    /**
     * The clipboard's first item as text, or null when it holds none.
     */
    public static String getText(Context context) {
        ClipboardManager cm = getManager(context);
        if (cm == null || !cm.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent item into text, so a clip that is not text still
        // yields a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    public static void clear(Context context) {
        ClipboardManager cm = getManager(context);
        if (cm == null) {
            return;
        }
        // clearPrimaryClip exists only from Android 9 (API 28). Older versions overwrite the clip
        // with empty text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.clearPrimaryClip();
        } else {
            cm.setPrimaryClip(ClipData.newPlainText(null, ""));
        }
    }

    private static ClipboardManager getManager(Context context) {
        return context == null ? null : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
