package com.belrazo.binder.core.vcard;

import android.os.AsyncTask;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Reads the first contact card of a .vcf file in the background and hands it to the callback on
 * the main thread (null when the file holds no card or can't be read). A large card is kept
 * without its photos.
 */
public class VCardLoader extends AsyncTask<String, Void, VCard> {
    private static final String TAG = "VCardLoader";

    /**
     * Told the card once it is read.
     */
    public interface Callback {
        void onVCardLoaded(VCard vCard);
    }

    private final boolean large;
    private final Callback callback;

    public VCardLoader(boolean large, Callback callback) {
        this.large = large;
        this.callback = callback;
    }

    @Override
    protected VCard doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null) {
            return null;
        }
        try {
            VCard card = Ezvcard.parse(new File(paths[0])).first();
            if (card != null && large) {
                card.getPhotos().clear();
            }
            return card;
        } catch (IOException e) {
            Log.e(TAG, "cannot read {}", paths[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(VCard vCard) {
        if (callback != null) {
            callback.onVCardLoaded(vCard);
        }
    }
}
