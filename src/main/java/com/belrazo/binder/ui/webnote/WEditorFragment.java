/*
 * Builds its view in code; onClick does all the work. A save first writes the note as UTF-8 HTML
 * into a new directory under the cache, with fileNameOf for the name and toHtml for the content.
 * Only then does it read the arguments to pick a path: without a binder it finishes the host
 * activity with the file as its result; with a binder it uploads the file through a
 * ChatFileInteractor and finishes when that completes. startForResult fills the arguments that the
 * save later reads.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ChatFileInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Web note editor: a title and the note text, saved as an HTML note. With a binder the note is
 * created there (in the folder when given); without one the note file comes back to the caller:
 * RESULT_OK, data = the file's Uri, extra "file_name", and the action
 * "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET" while a meet is in progress, else
 * "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".
 */
public class WEditorFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "WEditorFragment";
    private static final String ARG_BINDER = "binder";
    private static final String ARG_FOLDER = "folder";

    private EditText titleInput;
    private EditText noteInput;
    private Button saveButton;
    private ChatFileInteractor interactor;

    public static void startForResult(Context context, Fragment fragment, int requestCode, BinderFolder folder, UserBinder binder) {
        Bundle args = new Bundle();
        // A null binder or folder leaves its key out, and onClick treats a missing key as none.
        if (binder != null) {
            args.putParcelable(ARG_BINDER, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            args.putParcelable(ARG_FOLDER, Parcels.wrap(folderVO));
        }
        UiUtils.startFragmentForResult(context, fragment, requestCode, WebNoteActivity.class, WEditorFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleInput = new EditText(context);
        titleInput.setHint(R.string.Note);
        titleInput.setSingleLine(true);
        root.addView(titleInput);
        noteInput = new EditText(context);
        noteInput.setGravity(android.view.Gravity.TOP);
        root.addView(noteInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        saveButton = new Button(context);
        saveButton.setText(R.string.Save);
        saveButton.setOnClickListener(this);
        root.addView(saveButton);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases an upload still running when the fragment is destroyed.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    /** The name of a note titled title: the title (or "Note"); a web page's name has no ".html". */
    static String fileNameOf(String title) {
        // Example: "a/b: c?" becomes "a_b_ c_", with each of \ / : * ? " < > | turned into an
        // underscore; null or "" gives "Note", while a blank but non-empty title trims to "".
        return TextUtils.isEmpty(title) ? "Note" : title.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The note as an HTML page: the title as its heading, the text's paragraphs escaped. */
    static String toHtml(String title, String text) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
        // A null title gives an empty title element and no heading.
        html.append(TextUtils.htmlEncode(title == null ? "" : title)).append("</title></head><body>");
        if (!TextUtils.isEmpty(title)) {
            html.append("<h1>").append(TextUtils.htmlEncode(title)).append("</h1>");
        }
        // Example: title "A&B" with text "x\ny" gives <h1>A&amp;B</h1><p>x</p><p>y</p>. Because
        // split drops trailing empty strings, "x\n\n" gives only <p>x</p>, while empty text still
        // gives one empty <p></p>.
        for (String paragraph : (text == null ? "" : text).split("\n")) {
            html.append("<p>").append(TextUtils.htmlEncode(paragraph)).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String title = titleInput.getText().toString().trim();
        String text = noteInput.getText().toString();
        // A note with neither a title nor non-blank text is not saved, and the tap does nothing.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text.trim())) {
            return;
        }
        final String fileName = fileNameOf(title);
        // A new webnote_<millis> directory for each save lets the file carry the title's name,
        // while two notes with the same title do not overwrite each other.
        final File file = new File(new File(activity.getCacheDir(), "webnote_" + System.currentTimeMillis()), fileName + ".html");
        try {
            file.getParentFile().mkdirs();
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                writer.write(toHtml(title, text));
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A write failure stops here, before any result or upload, with the screen still open.
            Log.e(TAG, "save note: {}", file, e);
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = getArguments();
        // Null args, or args without ARG_BINDER, give the result path, so the folder code below
        // runs only when args is present.
        UserBinderVO binderVO = args != null && args.containsKey(ARG_BINDER)
                ? (UserBinderVO) Parcels.unwrap(args.getParcelable(ARG_BINDER)) : null;
        if (binderVO == null) {
            // The action is chosen from whether a meet is in progress at the moment of saving, not
            // when the editor opened.
            String action = LiveMeetManager.isMeetInProgress()
                    ? "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET" : "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW";
            Intent result = new Intent(action);
            result.setData(Uri.fromFile(file));
            result.putExtra("file_name", fileName);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return;
        }
        BinderFolder folder = null;
        if (args.containsKey(ARG_FOLDER)) {
            BinderFolderVO folderVO = Parcels.unwrap(args.getParcelable(ARG_FOLDER));
            folder = folderVO == null ? null : folderVO.toBinderFolder();
        }
        // Disabled so a second tap cannot start another upload; it is enabled again on error.
        saveButton.setEnabled(false);
        interactor = new ChatFileInteractor();
        interactor.removeMessage(binderVO.toUserBinder().getInnerBoard());
        // Passes the cache file's path together with the bare name, which has no ".html".
        interactor.sendPagedMessage(folder, file.getAbsolutePath(), fileName, 0, 0, null, false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                // The binder path finishes with RESULT_OK and no data intent.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "create note: code={}, message={}", errorCode, message);
                // Enables Save again so the user can retry; the file from this attempt stays in
                // the cache, and a retry writes a new one.
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
