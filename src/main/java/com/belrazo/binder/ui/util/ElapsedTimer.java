/*
 * Counts the time since startTime in whole seconds, split into hours, minutes and seconds for a
 * TimeListener. While running, a Handler posts message 2 again every 1000 ms. Each tick recomputes
 * the time from SystemClock.elapsedRealtime minus startTime, so late delivery does not build up
 * over time. start and stop only set running, and updateTicking then starts or cancels the message
 * chain.
 */
package com.belrazo.binder.ui.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class ElapsedTimer {
    private TimeListener listener;

    private Object[] formatArgs = new Object[1];
    private StringBuilder builder;

    private long hours;
    private long minutes;
    private long seconds;

    /**
     * Tracks whether a message chain is scheduled, so calling start twice does not post a second
     * chain.
     */
    private boolean ticking;

    private long startTime;
    private boolean running;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, so create must
     * run on a thread that has one, and onTick is called on that thread.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ticking) {
                notifyTick(SystemClock.elapsedRealtime());
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };

    private ElapsedTimer() {
        ensureBuilder(null);
        initStartTime();
    }

    public static ElapsedTimer create() {
        return new ElapsedTimer();
    }

    private void updateElapsed(long elapsed) {
        hours = 0;
        minutes = 0;
        seconds = 0;
        // Example: 3725 s gives 1 hour, leaving 125 s, which gives 2 minutes and 5 seconds.
        if (elapsed >= 3600) {
            hours = (elapsed / 3600);
            elapsed -= hours * 3600;
        }
        if (elapsed >= 60) {
            minutes = (elapsed / 60);
            seconds = elapsed - (minutes * 60);
        } else {
            seconds = elapsed;
        }

        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    private void initStartTime() {
        startTime = SystemClock.elapsedRealtime();
        notifyTick(startTime);
    }

    private void updateTicking() {
        if (running != ticking) {
            if (running) {
                notifyTick(SystemClock.elapsedRealtime());
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            } else {
                tickHandler.removeMessages(2);
            }
            ticking = running;
        }
    }

    private synchronized void notifyTick(long timeMs) {
        long timeElapsed = timeMs - startTime;
        // Integer division truncates, so 1999 ms counts as 1 s.
        timeElapsed = timeElapsed / 1000;

        updateElapsed(timeElapsed);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * start does not move startTime, so the time between reset and a later start is counted.
     */
    public void reset() {
        setStartTime(SystemClock.elapsedRealtime());
        stop();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        notifyTick(SystemClock.elapsedRealtime());
    }

    public void ensureBuilder(String template) {
        if (template != null && builder == null) {
            builder = new StringBuilder(template.length() * 2);
        }
    }

    public void setListener(TimeListener t) {
        listener = t;
        if (listener != null) {
            listener.onTick(hours, minutes, seconds);
        }
    }

    public void start() {
        running = true;
        updateTicking();
    }

    public void stop() {
        running = false;
        updateTicking();
    }

    public interface TimeListener {
        void onTick(long hours, long minutes, long seconds);
    }
}
