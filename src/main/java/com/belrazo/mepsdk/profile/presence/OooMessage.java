package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.core.PresenceManager;
import com.belrazo.mepsdk.R;

/**
 * An out-of-office message or a custom status: id is its title, text its description. The
 * predefined out-of-office messages (index 0..) come first in the message list; a saved one is kept
 * as a presence template of status 400.
 */
public class OooMessage {
    /**
     * The predefined out-of-office messages, by index.
     */
    private static final int[] PREDEFINED = {R.string.mep_ooo_message_1, R.string.mep_ooo_message_2};

    public String id;
    public String text;
    public int status = 400;
    public int index = -1;

    public OooMessage(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public static int getPredefinedCount() {
        return PREDEFINED.length;
    }

    /**
     * The text of predefined message number index; null past the last one.
     */
    public static String getMessage(int index) {
        return index >= 0 && index < PREDEFINED.length ? SessionManager.getContext().getString(PREDEFINED[index]) : null;
    }

    public static OooMessage fromTemplate(PresenceManager.PresenceTemplate template) {
        OooMessage message = new OooMessage(template.title, template.description);
        message.status = template.status;
        return message;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(id) && TextUtils.isEmpty(text);
    }

    public boolean matches(PresenceManager.PresenceTemplate template) {
        return TextUtils.equals(id, template.title) && TextUtils.equals(text == null ? "" : text,
                template.description == null ? "" : template.description);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("text", text);
        bundle.putInt("status", status);
        bundle.putInt("index", index);
        return bundle;
    }

    public static OooMessage fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        OooMessage message = new OooMessage(bundle.getString("id"), bundle.getString("text"));
        message.status = bundle.getInt("status", 400);
        message.index = bundle.getInt("index", -1);
        return message;
    }
}
