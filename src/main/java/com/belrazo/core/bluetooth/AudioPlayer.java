package com.belrazo.core.bluetooth;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.IOException;

/**
 * The app's one audio clip player (voice messages, audio bubbles): plays a file or url through a
 * MediaPlayer, reports progress every 200 ms and the end to the listener of the clip, and stops
 * the clip playing before it starts another.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static AudioPlayer instance;

    /**
     * Told about the clip being played: its progress in seconds, its end, a pause.
     */
    public interface AudioPlayerListener {
        void onProgress(float currentTime, float totalDuration);

        void onCompletion();

        void onPaused();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioPlayerListener listener;
    private AudioPlayerListener playerListener;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(player.getCurrentPosition() / 1000f, player.getDuration() / 1000f);
                }
                handler.postDelayed(this, 200);
            }
        }
    };

    private AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Plays the clip at the path (a file or an http(s) url) from its start.
     */
    public void play(String path) {
        stop();
        final AudioPlayerListener clipListener = listener;
        playerListener = clipListener;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
                if (clipListener != null) {
                    clipListener.onCompletion();
                }
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            handler.post(progress);
            Log.d(TAG, "play {}", path);
        } catch (IOException e) {
            Log.e(TAG, "play: cannot play {}", path, e);
            release();
            if (clipListener != null) {
                clipListener.onCompletion();
            }
        }
    }

    /**
     * Stops the clip playing, if any; its listener is told it paused.
     */
    public void stop() {
        if (player == null) {
            return;
        }
        release();
        if (playerListener != null) {
            playerListener.onPaused();
        }
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
