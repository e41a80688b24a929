/*
 * Adds audio recording to the bubble editor: a record button placed in the editor's content
 * toggles between starting a MediaRecorder, through the permission helper's callback, and stopping
 * it. A successful stop writes the file path and elapsed time into the shared data and marks it as
 * having audio. A failed stop deletes the file and leaves any earlier audio in place. Pressing
 * Done while recording stops the recording first, then passes the click to the parent.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Edits an audio bubble: its text, and its audio, which can be recorded again. A recording runs
 * from Start Record to Stop record and replaces the bubble's audio; Done returns the bubble.
 */
public class AudioBubbleEditor extends BubbleEditor {
    private static final String TAG = "AudioBubbleEditor";
    protected Button recordButton;
    private MediaRecorder recorder;
    private String recordingPath;
    private long recordStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recordButton = new Button(inflater.getContext());
        recordButton.setText(R.string.Start_Record);
        recordButton.setOnClickListener(this);
        // Index 1 puts the button second among the content's children, after the first view the
        // parent added.
        content.addView(recordButton, 1);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            // A non-null recorder is the only sign that a recording is running, so the same button
            // both starts and stops it.
            if (recorder == null) {
                mPermissionHelper.requestPermission(getActivity(), 20190, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        startRecording();
                    }
                });
            } else {
                stopRecording();
            }
        } else {
            // Stopping before super.onClick lets the finished recording reach data before the
            // bubble is returned.
            if (v == doneButton && recorder != null) {
                stopRecording();
            }
            super.onClick(v);
        }
    }

    private void startRecording() {
        File file = new File(getContext().getCacheDir(), "audio_bubble_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder mr = new MediaRecorder();
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(file.getPath());
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording", e);
            mr.release();
            return;
        }
        recorder = mr;
        recordingPath = file.getPath();
        recordStart = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.stop_record);
    }

    private void stopRecording() {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stopped right after start.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording", e);
            recorder.release();
            recorder = null;
            new File(recordingPath).delete();
            // The label depends on whether an earlier recording is still kept in data.
            recordButton.setText(data.audio ? R.string.Resume_Record : R.string.Start_Record);
            return;
        }
        recorder.release();
        recorder = null;
        data.audio = true;
        data.audioPath = recordingPath;
        // Duration is in milliseconds on the monotonic clock, so starting at 10000 and stopping at
        // 13500 gives 3500.
        data.duration = SystemClock.elapsedRealtime() - recordStart;
        recordButton.setText(R.string.Resume_Record);
    }

    @Override
    public void onDestroy() {
        // The recorder is released without stop, so an unfinished recording never reaches data.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }
}
