/*
 * Records the screen to an MPEG-4 file with H.264 video and AAC microphone audio. The expected
 * order is setVideoParameters, then setMediaProjection with the capture request's result, then
 * startRecording. setMediaProjection also moves the service to the foreground with a notification.
 * startRecording prepares a MediaRecorder, mirrors the screen into its input surface through a
 * virtual display and starts it. stopRecording tears down recorder, display and surface and leaves
 * the foreground; it also runs when the projection stops.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Surface;

import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.io.IOException;

/**
 * A service that records the screen through a MediaProjection into a video file.
 */
public class RecordService extends Service {

    private static final String TAG = RecordService.class.getSimpleName();
    /**
     * Defaults replaced by setVideoParameters; frameRate and densityDpi stay 0 until it is called.
     */
    private int width = 720, height = 1280;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private int frameRate, densityDpi;
    /**
     * Blocks a second startRecording and makes stopRecording a no-op when nothing runs.
     */
    private boolean recording;
    private HandlerThread handlerThread;

    /**
     * Each call registers a fresh callback. If the projection stops after a manual stop,
     * stopRecording sees recording is false and returns at once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // From Android 14 (target 34) a projection captures only with a callback registered: the
        // recording stops when the projection does.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, null);
        // AUTO_MIRROR mirrors the default display into the recorder's surface at the configured
        // size and dpi.
        virtualDisplay = projection.createVirtualDisplay(
            "MainScreen", width, height, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}", frameRate, width, height, videoPath);
        // MediaRecorder needs sources set before the output format, and the format before file,
        // size and encoders, all before prepare; another order throws IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(videoPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setCaptureRate(frameRate);
        recorder.setVideoFrameRate(frameRate);

        // Fixed video bit rate of 500 kbps.
        final int bitRate = 500 * 1000;
        recorder.setVideoEncodingBitRate(bitRate);
        try {
            recorder.prepare();
            surface = recorder.getSurface();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * MediaRecorder pause and resume exist only from API 24.
     */
    public void pauseRecording() {
        if (null != recorder) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (null != recorder) {
            recorder.resume();
        }
    }

    public void setVideoParameters(int videoWidth, int videoHeight, int dpi, int rate) {
        this.width = videoWidth;
        this.height = videoHeight;
        this.densityDpi = dpi;
        this.frameRate = rate;
    }

    /**
     * Obtains the media projection from the result of the screen capture request.
     */
    public void setMediaProjection(Context context, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            releaseProjection();
            // From Android 14 (target 34) a projection is given only to a foreground service of
            // type mediaProjection (as declared in the manifest).
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                    BinderAppManager.getPackageName() + "$meet");
            // The notification uses the package name plus "$meet" as its channel id.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            builder.setSmallIcon(R.drawable.mx_notification_small_icon);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.screen_is_recording));
            // Foreground must begin before getMediaProjection runs below; the notification id is
            // the current time cast to int.
            startForeground((int) System.currentTimeMillis(), builder.build());
            MediaProjectionManager mpManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // getMediaProjection returns null when the capture request was not accepted, which
            // makes startRecording return false.
            projection = mpManager.getMediaProjection(resultCode, data);
        }
    }

    /**
     * Start recording the screen into the given file.
     */
    public boolean startRecording(String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", recording);
        // Fails without a projection or while a recording is running.
        if (null == projection || recording) {
            return false;
        }
        prepareRecorder(videoPath);
        if (null == recorder) {
            return false;
        }
        // The display is created after prepare so that surface exists, and the recorder starts
        // only once frames can reach it.
        createVirtualDisplay();
        recorder.start();
        recording = true;
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        handlerThread = new HandlerThread("record_service_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        recording = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        if (null != handlerThread) {
            handlerThread.quit();
            handlerThread = null;
        }
        // Stopping the projection ends capture; a recording still running is finished through the
        // onStop callback registered in createVirtualDisplay.
        if (null != projection) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Stop recording.
     *
     * @return whether a recording was running
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecording() {
        // Returns false when nothing is recording.
        if (!recording) {
            return false;
        }
        recording = false;
        if (recorder != null) {
            // MediaRecorder.stop throws a RuntimeException if no valid data was recorded.
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (surface != null) {
            surface.release();
        }
        // Passing true also removes the recording notification.
        stopForeground(true);
        return true;
    }

    private void releaseProjection() {
    }

    /**
     * Binder that gives clients access to this service.
     */

    public class LocalBinder extends Binder {

        /**
         * Returns the running service so a bound client can call it directly.
         */
        public RecordService getService() {
            return RecordService.this;
        }
    }

}
