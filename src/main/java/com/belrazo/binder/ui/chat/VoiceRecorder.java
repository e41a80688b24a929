package com.belrazo.binder.ui.chat;

import android.media.MediaRecorder;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the chat's voice messages: prepare() starts recording from the microphone into a new
 * AAC file in the app's cache, stop(false) finishes the file for upload, stop(true) throws it
 * away. One recording at a time.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    private static final VoiceRecorder INSTANCE = new VoiceRecorder();

    private MediaRecorder recorder;
    private String recordPath;

    private VoiceRecorder() {
    }

    public static VoiceRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new recording; getRecordPath then names its file (null when it could not start).
     */
    public synchronized void prepare() {
        stop(true);
        File dir = new File(BinderAppManager.getAppContext().getCacheDir(), "voice");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "prepare: cannot create {}", dir);
            return;
        }
        File file = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordPath = file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "prepare: cannot record", e);
            recorder.release();
            recorder = null;
        }
    }

    public synchronized String getRecordPath() {
        return recordPath;
    }

    /**
     * Ends the recording; with discard its file is deleted and the path forgotten.
     */
    public synchronized void stop(boolean discard) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stop: nothing recorded");
                discard = true;
            }
            recorder.release();
            recorder = null;
        }
        if (discard && recordPath != null) {
            if (!new File(recordPath).delete()) {
                Log.d(TAG, "stop: no file {}", recordPath);
            }
            recordPath = null;
        }
    }
}
