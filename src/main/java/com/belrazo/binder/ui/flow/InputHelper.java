/*
 * Wires the comment bar's views and turns their clicks and touches into InputListener calls. Send
 * posts non-blank text and clears the input. The voice button's press, release and cancel start,
 * finish or drop a clip through the shared VoiceRecorder. recordPath marks a recording in progress
 * and blocks a second start. init must run first: every view field is null until then, and each
 * setter skips null views. Until setListener is called, clicks are ignored and no recording
 * starts.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.list.MentionListAdapter;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * The comment bar of a flow screen: a text input with @mentions and a send button, a
 * hold-to-talk voice button and the add-file button. It reports what the user composes to its
 * InputListener, the flow fragment.
 */
public class InputHelper implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "InputHelper";

    public interface InputListener {
        /** The send button was pressed with this text. */
        void createTextNote(String content);

        void onVoiceStart();

        /** A voice clip started recording into this file. */
        void createAudioFeed(String filePath);

        /** The voice clip in this file is complete. */
        void createAudioFile(String filePath, long duration);

        void onVoiceEnd();

        void onVoiceCancel();

        /** True when the app may record; otherwise it asks for the permission. */
        boolean checkAudioPermission();

        /** The add-file button was pressed. */
        void onCheck2FA(View view);

        void dismissFileSelector();
    }

    private InputListener listener;
    private EditText inputView;
    private View sendButton;
    private View voiceButton;
    private View addFileButton;
    /**
     * Set by startRecording and cleared before anything else by stopRecording and cancelRecording.
     */
    private String recordPath;
    /**
     * Taken from elapsedRealtime, so wall-clock changes do not skew the duration; a press at 10000
     * ms and a release at 13500 ms give 3500.
     */
    private long recordStart;

    /**
     * Only constructs; init is still required before the bar works.
     */
    public static InputHelper create() {
        return new InputHelper();
    }

    /**
     * Any view missing from root stays null, and its feature is skipped.
     */
    public void init(Activity activity, View root) {
        inputView = (EditText) root.findViewById(R.id.et_msg_input);
        sendButton = root.findViewById(R.id.btn_send);
        voiceButton = root.findViewById(R.id.btn_voice);
        addFileButton = root.findViewById(R.id.iv_addbutton);
        if (sendButton != null) {
            sendButton.setOnClickListener(this);
        }
        if (addFileButton != null) {
            addFileButton.setOnClickListener(this);
        }
        if (voiceButton != null) {
            voiceButton.setOnTouchListener(this);
        }
        if (inputView != null) {
            // Focusing the input asks the listener to hide the file selector; with no listener set
            // this does nothing.
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && listener != null) {
                        listener.dismissFileSelector();
                    }
                }
            });
        }
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void setMentionAdapter(MentionListAdapter adapter) {
        // The adapter is applied only when the input is an EmojiconAutoMentionedTextView;
        // otherwise it is ignored.
        if (inputView instanceof EmojiconAutoMentionedTextView) {
            ((EmojiconAutoMentionedTextView) inputView).setAdapter(adapter);
        }
    }

    /**
     * With true, the input takes the focus and the keyboard shows.
     */
    public void setAutoScroll(boolean autoScroll) {
        // False does nothing: it neither clears the focus nor hides the keyboard.
        if (autoScroll && inputView != null) {
            inputView.requestFocus();
            AppUtils.showKeyboard(inputView.getContext(), inputView);
        }
    }

    /**
     * A sticky bar keeps its add-file button.
     */
    public void setInputSticky(boolean sticky) {
        if (addFileButton != null) {
            addFileButton.setVisibility(sticky ? View.VISIBLE : View.GONE);
        }
    }

    public void setInputExpandable(boolean expandable) {
        if (inputView != null) {
            // Expandable allows up to 5 lines; otherwise the input keeps a single line.
            inputView.setMaxLines(expandable ? 5 : 1);
        }
    }

    public void setFileSelectorVisible(boolean visible) {
        if (addFileButton != null) {
            // Marks the selector as open through the activated state, not through visibility.
            addFileButton.setActivated(visible);
        }
    }

    public void setInputEnabled(boolean enabled) {
        // Null views in this array are skipped, so a layout without one of the buttons still
        // works.
        for (View v : new View[]{inputView, sendButton, voiceButton, addFileButton}) {
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * Drops a recording in progress.
     */
    public void reset() {
        // Cancels only a live recording, so the listener gets no onVoiceCancel when nothing was
        // recording.
        if (recordPath != null) {
            cancelRecording();
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        if (view == sendButton && inputView != null) {
            String content = inputView.getText().toString();
            // Blankness is checked on the trimmed text, but the untrimmed text is sent; input of
            // only spaces is neither sent nor cleared.
            if (!TextUtils.isEmpty(content.trim())) {
                listener.createTextNote(content);
                inputView.setText("");
            }
        } else if (view == addFileButton) {
            listener.onCheck2FA(view);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Returning true on the press claims the gesture, so the release or cancel is
            // delivered to this listener too.
            case MotionEvent.ACTION_DOWN:
                startRecording();
                return true;
            case MotionEvent.ACTION_UP:
                // A release after a start that never began, for example when permission was
                // refused, stops at stopRecording's null check.
                stopRecording();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recordPath != null) {
                    cancelRecording();
                }
                return true;
            default:
                return false;
        }
    }

    private void startRecording() {
        // The permission check runs last, so the request is made only when a listener exists and
        // no recording is active.
        if (listener == null || recordPath != null || !listener.checkAudioPermission()) {
            return;
        }
        VoiceRecorder.getInstance().prepare();
        recordPath = VoiceRecorder.getInstance().getRecordPath();
        // With no path, recordPath stays null, so the later release does nothing and the listener
        // hears nothing.
        if (recordPath == null) {
            Log.e(TAG, "startRecording: no record path");
            return;
        }
        recordStart = SystemClock.elapsedRealtime();
        listener.onVoiceStart();
        // The listener learns that recording began before it receives the file path.
        listener.createAudioFeed(recordPath);
    }

    private void stopRecording() {
        if (recordPath == null) {
            return;
        }
        String path = recordPath;
        // Cleared before the recorder stops, so a touch arriving during the stop cannot start or
        // finish this recording twice.
        recordPath = null;
        VoiceRecorder.getInstance().stop(false);
        if (VoiceRecorder.getInstance().getRecordPath() == null) {
            // nothing was recorded: the recorder dropped the file, so this ends as a cancel
            if (listener != null) {
                listener.onVoiceCancel();
            }
            return;
        }
        // Duration in milliseconds from the press to this release.
        long duration = SystemClock.elapsedRealtime() - recordStart;
        if (listener != null) {
            listener.onVoiceEnd();
            // Uses the saved copy of the path, because the field is already null.
            listener.createAudioFile(path, duration);
        }
    }

    private void cancelRecording() {
        recordPath = null;
        // Unlike stopRecording, this always ends with a cancel and never hands a file to the
        // listener.
        VoiceRecorder.getInstance().stop(true);
        if (listener != null) {
            listener.onVoiceCancel();
        }
    }
}
