/*
 * Drives the on-screen state of a voice recording. It shows a start button, a recording area with
 * elapsed time, pause and stop, and a finished area with a playback countdown, play and delete.
 * Clicks move recordState between in progress, paused, done and playing, and each move is reported
 * to a RecordListener, which does the actual audio work. One Handler ticks once a second, counting
 * elapsed time while recording and remaining time while playing. The seconds counts live in the
 * tags of the two time views. onFinishInflate must run before the other methods, since it looks up
 * the child views.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ui.app.BinderAppManager;
import android.widget.ProgressBar;
import com.belrazo.common.framework.R;

public class AudioRecorderPanel extends FrameLayout implements View.OnClickListener {

    public enum RecordState {REC_NONE, REC_IN_PROGRESS, REC_PAUSE, REC_DONE, REC_PLAYING}

    public interface RecordListener {
        void onRecordStarted(View view);

        /**
         * Returning false makes startRecording show a toast and leave the panel unchanged.
         */
        boolean onRequestMicrophone(View view);

        void onRecordPaused(View view);

        void onRecordResumed(View view);

        void onRecordDeleted(View view);

        void onRecordStopped(View view);

        void onPlayRecord(View view);
    }

    private RecordListener listener;

    private ImageButton startButton;
    private FrameLayout recordingLayout;
    private ImageButton pauseButton;
    private ProgressBar progressBar;
    private ImageButton stopButton;
    private TextView recordTimeView;

    private FrameLayout stopLayout;
    private ImageButton playButton;
    private ImageButton deleteButton;
    private TextView replayTimeView;

    /**
     * Null until the first recording, restore or playback; the tick handler and the button actions
     * branch on it.
     */
    private RecordState recordState;

    private TimerHandler timerHandler = new TimerHandler();

    public AudioRecorderPanel(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    /**
     * Reschedules itself every second only while recording or playing; in any other state a tick
     * schedules nothing, and that is how the loop ends.
     */
    private class TimerHandler extends Handler {
        public void scheduleTick(int delay) {
            Message msg = new Message();

            msg.what = 0;
            sendMessageDelayed(msg, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            if (recordState == RecordState.REC_IN_PROGRESS) {
                progressBar.setVisibility(VISIBLE);
                // Elapsed seconds are kept in the time view's tag; for example, 75 gives mins 1
                // and secs 15, shown as 01:15.
                Integer rawSecs = (Integer) recordTimeView.getTag();
                rawSecs = (rawSecs != null ? rawSecs : 0) + 1;
                int mins = rawSecs / 60;
                int secs = rawSecs - (mins * 60);

                recordTimeView.setText(String.format("%1$02d:%2$02d", mins, secs));
                recordTimeView.setTag(rawSecs);
                sendMessageDelayed(obtainMessage(0), 1000);
            }
            else if (recordState == RecordState.REC_PLAYING) {
                // The replay tag holds minus the seconds left, so negating it gives the remaining
                // time. With 3 s left the display runs -00:03, -00:02, -00:01, then the state
                // becomes REC_DONE and the tag becomes 0.
                Integer rawSecs = (Integer) replayTimeView.getTag();
                rawSecs = -rawSecs;
                int mins = rawSecs / 60;
                int secs = rawSecs - (mins * 60);

                replayTimeView.setText(String.format("-%1$02d:%2$02d", mins, secs));
                rawSecs -= 1;
                if (rawSecs <= 0) {
                    recordState = RecordState.REC_DONE;
                    rawSecs = 0;
                }
                replayTimeView.setTag(-rawSecs);
                sendMessageDelayed(obtainMessage(0), 1000);
            }
            else if(recordState==RecordState.REC_PAUSE){
                // A tick while paused hides the progress bar and schedules nothing, which stops
                // the timer until resume.
                progressBar.setVisibility(INVISIBLE);
            }
        }
    }

    public RecordState getRecordState() {
        return recordState;
    }

    public void startRecording(View anchor) {
        if (listener != null) {
            // If the listener reports no microphone, a toast is shown and the state stays as it
            // was.
            if (!listener.onRequestMicrophone(anchor)) {
                Toast.makeText(getContext(), R.string.Unable_to_access_microphone, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (null != recordingLayout)
            recordingLayout.setVisibility(VISIBLE);
        startButton.setVisibility(GONE);
        // Resets the counter so the first tick, one second later, shows 00:01.
        recordTimeView.setTag(0);
        recordTimeView.setText(BinderAppManager.getLocalizedString(R.string.oo_oo));
        timerHandler.scheduleTick(1000);
        recordState = RecordState.REC_IN_PROGRESS;
    }

    @Override

    public void onClick(View v) {
        int id = v.getId();

        // The start button only notifies the listener; the panel switches to recording when
        // startRecording is called.
        if (id == R.id.btn_start_rec) {
            if (listener != null) {
                listener.onRecordStarted(v);
            }
        }
        else if (id == R.id.btn_pause_rec) {
            // Pause and resume are offered only on Android N and newer; on older versions the
            // button does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pauseOrResumeRecording(v);
            }
        }
        else if (id == R.id.btn_stop_rec) {
            stopRecording(v);
        }
        else if (id == R.id.btn_play_rec) {
            playRecording(v);
        }
        else if (id == R.id.btn_delete_rec) {
            deleteRecording(v);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The start button must exist; the recording and stop areas are optional, and their child
        // fields stay null if the area is absent.
        startButton = findViewById(R.id.btn_start_rec);
        startButton.setOnClickListener(this);
        recordingLayout = findViewById(R.id.fl_rec_recording);
        if (null != recordingLayout) {
            recordingLayout.setVisibility(GONE);
            pauseButton = recordingLayout.findViewById(R.id.btn_pause_rec);
            progressBar = recordingLayout.findViewById(R.id.record_progressbar);
            pauseButton.setOnClickListener(this);
            stopButton = recordingLayout.findViewById(R.id.btn_stop_rec);
            stopButton.setOnClickListener(this);
            recordTimeView = recordingLayout.findViewById(R.id.tv_rec_time);
        }

        stopLayout = findViewById(R.id.fl_rec_stop);
        if (null != stopLayout) {
            stopLayout.setVisibility(GONE);
            playButton = stopLayout.findViewById(R.id.btn_play_rec);
            playButton.setOnClickListener(this);
            deleteButton = stopLayout.findViewById(R.id.btn_delete_rec);
            deleteButton.setOnClickListener(this);
            replayTimeView = stopLayout.findViewById(R.id.tv_replay_time);
        }
    }

    private boolean isRecordPaused() {
        return (recordState == RecordState.REC_PAUSE);
    }

    private boolean isRecordInProgress() {
        return (recordState == RecordState.REC_IN_PROGRESS);
    }

    private boolean isPlaying() {
        return (recordState == RecordState.REC_PLAYING);
    }

    private void showRecordDone() {
        recordState = RecordState.REC_DONE;
        // The playback countdown starts from the final elapsed time shown while recording.
        replayTimeView.setText(recordTimeView.getText());
        if (null != stopLayout)
            stopLayout.setVisibility(VISIBLE);
        if (null != recordingLayout)
            recordingLayout.setVisibility(GONE);
        startButton.setVisibility(GONE);
    }

    private void pauseOrResumeRecording(View anchor){
        int one_sec = 1000;
        if (isRecordInProgress()) {
            recordState = RecordState.REC_PAUSE;
            if (listener != null) {
                listener.onRecordPaused(anchor);
            }
        } else if (isRecordPaused()) {
            recordState = RecordState.REC_IN_PROGRESS;
            // Any pending tick is dropped first, so only one once-a-second loop runs after resume.
            timerHandler.removeMessages(0);
            timerHandler.scheduleTick(one_sec);
            if (listener != null) {
                listener.onRecordResumed(anchor);
            }
        }
    }

    private void stopRecording(View anchor) {
        showRecordDone();
        if (listener != null) {
            listener.onRecordStopped(anchor);
        }
    }

    private void playRecording(View anchor) {
        // A second play click during playback is ignored.
        if (isPlaying()) {
            return;
        }

        recordState = RecordState.REC_PLAYING;
        Integer rawSecs = (Integer) recordTimeView.getTag();
        rawSecs = rawSecs != null ? rawSecs : 0;
        // Stored negated because the tick handler reads it that way; the 0 delay shows the full
        // length at once.
        replayTimeView.setTag(-rawSecs);
        timerHandler.removeMessages(0);
        timerHandler.scheduleTick(0);

        if (listener != null) {
            listener.onPlayRecord(anchor);
        }
    }

    /*
     * Update the view according to current duration and record state.
     * world - The duration of current recording
     * rec - The record state
     */
    public void updateRecordTime(RecordState rec, int world) {
        // Only REC_DONE changes the view. For example, world 125 gives 02:05 in both time views
        // and the same count in both tags; other states are ignored.
        int mins = world / 60;
        int secs = world - (mins * 60);
        String recordTime = String.format("%1$02d:%2$02d", mins, secs);

        if (rec == RecordState.REC_DONE) {
            showRecordDone();
            recordTimeView.setText(recordTime);
            recordTimeView.setTag(world);
            replayTimeView.setText(recordTime);
            replayTimeView.setTag(world);
        }
    }

    private void deleteRecording(View anchor) {
        // Deleting is blocked during playback; otherwise both areas are hidden and the start
        // button shows again.
        if (isPlaying()) {
            return;
        }

        if(null != stopLayout)
            stopLayout.setVisibility(GONE);
        if(null != recordingLayout)
            recordingLayout.setVisibility(GONE);
        startButton.setVisibility(VISIBLE);

        if (listener != null) {
            listener.onRecordDeleted(anchor);
        }
    }

    public void setOnEventListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setPlayDone(String recordTime) {
        recordState = RecordState.REC_DONE;
        // Without a given time, the replay view falls back to the recorded duration text.
        if (recordTime == null) {
            replayTimeView.setText(recordTimeView.getText());
            return;
        }
        replayTimeView.setText(recordTime);
    }

}
