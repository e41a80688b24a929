/*
 * Exports a device contact as a .vcf file in the "vcards" folder of the app's cache, and opens the
 * contacts app's insert screen for a parsed ezvcard VCard. exportVcard queries a picked contact
 * URI, moves to its first row and hands the cursor to exportContact. exportContact builds the
 * contact's vCard URI from the lookup key, and writeVcard copies the provider's stream into a file
 * named after the display name. The export methods return the file's absolute path, or null when
 * the input, row, key, stream or copy fails.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

/**
 * Contacts as vCard files: a device contact (picked by URI, or at a contacts cursor row) exported
 * to a .vcf file in the cache folder, and a received vCard offered to the contacts app.
 */
public class ContactVcardUtil {
    private static final String TAG = "ContactVcardUtil";

    /**
     * Exports the contact at the cursor's current row; returns the file path or null.
     */
    public static String exportContact(Context context, Cursor cursor) {
        if (context == null || cursor == null) {
            return null;
        }
        // The vCard URI is built from the lookup key, so the export stops when the key column is
        // missing or null.
        int column = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
        if (column < 0 || cursor.isNull(column)) {
            return null;
        }
        String lookupKey = cursor.getString(column);
        int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        // When the name column is missing, the file gets the fallback name "contact.vcf".
        String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        return writeVcard(context, uri, name);
    }

    /**
     * Exports the contact behind a picked contact URI; returns the file path or null.
     */
    public static String exportVcard(Context context, Uri contactUri) {
        if (context == null || contactUri == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is used, and the cursor is closed even if the export throws.
            return cursor.moveToFirst() ? exportContact(context, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static String writeVcard(Context context, Uri vcardUri, String name) {
        // Characters not allowed in file names become underscores, so "A/B" gives "A_B.vcf". A
        // later export of a contact with the same name replaces the earlier file.
        String fileName = (TextUtils.isEmpty(name) ? "contact" : name.replaceAll("[/\\\\:*?\"<>|]", "_")) + ".vcf";
        File dir = new File(context.getCacheDir(), "vcards");
        // If the folder cannot be made, FileOutputStream throws and the export returns null.
        dir.mkdirs();
        File file = new File(dir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(vcardUri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int n;
            // Copies the stream in 4 KB chunks until read signals the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot export {}", vcardUri, e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens the contacts app's "new contact" screen filled with the card's name, first phone and
     * first e-mail.
     */
    public static void saveContact(Activity activity, VCard vcard) {
        if (activity == null || vcard == null) {
            return;
        }
        // The insert action with the raw-contact type opens the contacts app's new-contact editor,
        // filled in from the extras below.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (vcard.getFormattedName() != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, vcard.getFormattedName().getValue());
        }
        // Only the first phone number and the first e-mail are passed on; the rest of the card is
        // not used.
        if (!vcard.getTelephoneNumbers().isEmpty()) {
            Telephone tel = vcard.getTelephoneNumbers().get(0);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel.getText());
        }
        if (!vcard.getEmails().isEmpty()) {
            Email email = vcard.getEmails().get(0);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email.getValue());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToast(activity, com.belrazo.common.framework.R.string.Something_went_wrong);
        }
    }
}
