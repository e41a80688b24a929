/*
 * Switches the device into communication mode on start(), makes a Bluetooth headset manager when
 * the session was built with bluetooth, and connects it while routing is enabled. The headset
 * manager's callbacks update headsetConnected and forward SCO changes, and every change of speaker
 * or headset reaches the AudioStateListeners through notifyControls. The proximity sensor listener
 * is registered only while audio uses the earpiece, so setSpeakerOn re-registers it on each
 * change. release() undoes start() and allows a later start(). destroy() also drops the listeners
 * and the headset manager.
 */
package com.belrazo.core.bluetooth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio routing of a call: speaker or earpiece, a Bluetooth headset (SCO) when one is connected,
 * and the proximity sensor that turns the screen off at the ear. Listeners are told where the
 * audio goes (speaker, Bluetooth headset, wired headset).
 */
public class CoreSession {

    /**
     * bluetoothOn carries whether a Bluetooth headset is connected, not whether SCO audio is up;
     * headsetOn is read from AudioManager on each notification.
     */
    public interface AudioStateListener {
        void updateControls(boolean speakerOn, boolean bluetoothOn, boolean headsetOn);
    }

    public interface ScoStateListener {
        /**
         * state is AudioManager.SCO_AUDIO_STATE_CONNECTED or SCO_AUDIO_STATE_DISCONNECTED, as
         * forwarded from the headset manager's SCO callbacks.
         */
        void onStateChanged(int state);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final boolean hasTelephony;
    private final boolean bluetooth;
    private final List<AudioStateListener> listeners = new CopyOnWriteArrayList<>();
    private BluetoothHeadsetManager headsetManager;
    private ScoStateListener scoStateListener;
    private SensorEventListener sensorListener;
    private boolean speakerOn;
    /**
     * Defaults to true, so the first start() connects the headset manager without a call to
     * setAudioRoutingEnabled.
     */
    private boolean routingEnabled = true;
    private boolean headsetConnected;
    /** The headset manager is connected (its receivers registered), so it is disconnected once. */
    private boolean headsetManagerConnected;
    /**
     * Set by start() and cleared by release(), so the mode change and connect run once per
     * start/release pair.
     */
    private boolean started;

    /**
     * bluetooth: route to a connected Bluetooth headset; hasTelephony: the device can make phone
     * calls (it has an earpiece).
     */
    public CoreSession(Context context, boolean bluetooth, boolean hasTelephony) {
        this.context = context;
        this.hasTelephony = hasTelephony;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetooth = bluetooth;
    }

    public void start() {
        if (!started) {
            started = true;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // made on the first start: the meet may have been allowed the headset since
            if (bluetooth && headsetManager == null) {
                headsetManager = newHeadsetManager();
            }
            if (headsetManager != null && routingEnabled) {
                headsetManager.connect();
                headsetManagerConnected = true;
            }
        }
        // Runs even on a repeated start(), so a listener added since the last start still gets the
        // current state.
        notifyControls();
    }

    public void addListener(AudioStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AudioStateListener listener) {
        listeners.remove(listener);
    }

    public void setScoStateListener(ScoStateListener listener) {
        this.scoStateListener = listener;
    }

    /**
     * Told of the proximity sensor while the call uses the earpiece.
     */
    public void setSensorListener(SensorEventListener listener) {
        // The old listener is unregistered before it is replaced, so it does not keep receiving
        // sensor events.
        unregisterSensor();
        this.sensorListener = listener;
        registerSensor();
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean on) {
        // Without telephony there is no earpiece, so setSpeakerOn(false) still leaves the speaker
        // on.
        speakerOn = on || !hasTelephony;
        audioManager.setSpeakerphoneOn(speakerOn);
        // Re-registering makes the sensor follow the new route: registerSensor skips registration
        // while the speaker is on.
        unregisterSensor();
        registerSensor();
        notifyControls();
    }

    /**
     * Whether audio may be routed to a Bluetooth headset.
     */
    public void setAudioRoutingEnabled(boolean enabled) {
        routingEnabled = enabled;
        if (headsetManager != null) {
            // Before start() only the flag is stored, and start() connects later;
            // headsetManagerConnected keeps connect and disconnect from running twice in a row.
            if (enabled && started && !headsetManagerConnected) {
                headsetManager.connect();
                headsetManagerConnected = true;
            } else if (!enabled && headsetManagerConnected) {
                headsetManager.disconnect();
                headsetManagerConnected = false;
            }
        }
    }

    public void release() {
        unregisterSensor();
        // The headset manager is kept after disconnect, so a later start() reconnects it;
        // destroy() drops it.
        if (headsetManager != null && headsetManagerConnected) {
            headsetManager.disconnect();
            headsetManagerConnected = false;
        }
        // The mode and speaker are reset only if start() ran, so release() before start() leaves
        // the AudioManager untouched.
        if (started) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            started = false;
        }
    }

    public void destroy() {
        release();
        listeners.clear();
        scoStateListener = null;
        sensorListener = null;
        headsetManager = null;
    }

    private BluetoothHeadsetManager newHeadsetManager() {
        return new BluetoothHeadsetManager(context, new BluetoothHeadsetManager.HeadsetListener() {
            @Override
            public void onHeadsetDisconnected() {
                headsetConnected = false;
                notifyControls();
            }

            @Override
            public void onHeadsetConnected() {
                headsetConnected = true;
                notifyControls();
            }
        }, new BluetoothHeadsetManager.ScoListener() {
            @Override
            public void onScoDisconnected() {
                notifySco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }

            @Override
            public void onScoConnected() {
                notifySco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }
        });
    }

    private void registerSensor() {
        // A proximity sensor is needed only at the ear, so nothing is registered while the speaker
        // is on.
        if (sensorListener == null || speakerOn) {
            return;
        }
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            sensors.registerListener(sensorListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null && sensorListener != null) {
            sensors.unregisterListener(sensorListener);
        }
    }

    private void notifySco(int state) {
        if (scoStateListener != null) {
            scoStateListener.onStateChanged(state);
        }
    }

    private void notifyControls() {
        for (AudioStateListener listener : listeners) {
            listener.updateControls(speakerOn, headsetConnected, audioManager.isWiredHeadsetOn());
        }
    }
}
