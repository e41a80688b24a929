/*
 * Watches Bluetooth headsets and, when a ScoListener is given, brings up SCO audio for them.
 * connect asks the adapter for HEADSET and A2DP profile proxies and listens for SCO state
 * broadcasts. Once the headset proxy arrives, headset connection broadcasts are watched too. A
 * headset becoming available is reported to the HeadsetListener and schedules startBluetoothSco
 * 1500 ms later through the handler. SCO broadcasts drive scoState and the ScoListener. disconnect
 * cancels any pending start, stops SCO if this class started it, unregisters the receivers and
 * closes the proxies, so it is meant to follow connect.
 */
package com.belrazo.core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.belrazo.util.Log;

import java.util.List;

public final class BluetoothHeadsetManager {
    /**
     * Message code for the delayed SCO start; the same code is used to check for and cancel a
     * pending start.
     */
    private static final int MSG_START_SCO = 0x1234;

    public interface HeadsetListener {
        void onHeadsetDisconnected();
        void onHeadsetConnected();
    }

    public interface ScoListener {
        void onScoDisconnected();
        void onScoConnected();
    }

    /**
     * Built with Handler's no-argument constructor, so it uses the Looper of the thread that
     * constructs the manager, which must have one.
     */
    private class ScoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (MSG_START_SCO == msg.what) {
                Log.d(TAG, "start sco audio...");
                if (null != audioManager) {
                    audioManager.startBluetoothSco();
                    // Marks that this class started SCO, so a later disconnect or failure knows to
                    // call stopBluetoothSco.
                    scoStarting = true;
                }
            }
        }
    }

    private static final String TAG = "BluetoothHeadSetManager";
    private final Context context;
    private final BluetoothAdapter adapter;
    private final AudioManager audioManager;
    private final ScoHandler handler;

    private ScoListener scoListener = null;
    private HeadsetListener headsetListener = null;
    
    private BluetoothHeadset headset = null;
    private BluetoothA2dp a2dp = null;
    
    private boolean scoStarting = false;
    /**
     * Last SCO state from the broadcast, reset to disconnected when the headset goes away or on
     * disconnect.
     */
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    private final ServiceListener profileListener = new ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            if (BluetoothProfile.HEADSET == profile) {
                // handle headset profile
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // Registers the headset receiver only while no proxy is held, so a repeated
                // delivery does not register it twice; it is unregistered wherever headset is set
                // back to null.
                if (null == headset) {
                	context.registerReceiver(headsetStateReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }
                headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> connectedHeadsets = headset.getConnectedDevices();
                // A headset already connected counts as available at once, and immediate=true
                // skips the SCO-connected check.
                if (!connectedHeadsets.isEmpty()) {
                    handleHeadsetAvailable(true);
                }
            } else if (BluetoothProfile.A2DP == profile) {
                // handle A2DP profile
                Log.d(TAG, "onServiceConnected, A2DP, " + proxy);
                // Kept only so disconnect can close this proxy.
                a2dp = (BluetoothA2dp) proxy;

            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (BluetoothProfile.HEADSET == profile) {
                // handle headset profile
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                // The null check keeps the receiver from being unregistered twice, for example
                // after disconnect has already closed the headset proxy.
                if (null != headset) {
                	context.unregisterReceiver(headsetStateReceiver);
                    headset = null;
                }
                handleHeadsetDisconnected();
            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    private final BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                return;
            }
            // A missing state extra reads as disconnected.
            final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            final int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            Log.i(TAG, "headset profile connection state updates from " + prevState + " to " + state);
            if (BluetoothHeadset.STATE_CONNECTED == state) {
                // Passes false, so a new start is not scheduled while SCO is already connected.
                handleHeadsetAvailable(false);
            } else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
                handleHeadsetDisconnected();
            }
        }
    };

    private final BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                return;
            }
            // Stored before the checks so isScoConnected reflects this broadcast.
            scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            final int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.i(TAG, "SCO audio state updates from " + prevState + " to " + scoState);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
                if (scoListener != null) {
                    scoListener.onScoConnected();
                }
            } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == scoState) {
                // wait for the final state
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == scoState
                    || AudioManager.SCO_AUDIO_STATE_ERROR == scoState) {
                if (scoListener != null) {
                    scoListener.onScoDisconnected();
                }
                // When SCO drops or fails after this class started it, the start is balanced with
                // a stop and the flag cleared, so the next available headset can schedule a fresh
                // start.
                if (scoStarting) {
                    audioManager.stopBluetoothSco();
                    scoStarting = false;
                }
            }
        }
    };

    public BluetoothHeadsetManager(Context ctx, HeadsetListener headsetListener, ScoListener scoListener) {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {}
        };
        this.context = ctx;
        this.handler = new ScoHandler();
        this.headsetListener = headsetListener;
        this.scoListener = scoListener;

        // The AudioManager is only fetched for SCO use; every SCO path first checks scoListener.
        if (null != scoListener) {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        } else {
            audioManager = null;
        }

        // Without the BLUETOOTH permission (and BLUETOOTH_CONNECT from API 31) the adapter stays
        // null, and connect() and the adapter part of disconnect() do nothing.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest
                .permission.BLUETOOTH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest
                .permission.BLUETOOTH_CONNECT))) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            adapter = null;
        }
    }
    
    /**
     * The headset listener is told first, even when no SCO start follows. For example, with
     * immediate=false and scoState connected, nothing is scheduled; with immediate=true it is
     * scheduled unless scoStarting is already set.
     */
    private void handleHeadsetAvailable(boolean immediate) {
        if (null != headsetListener) {
            headsetListener.onHeadsetConnected();
        }
        if (null != scoListener) {
            if (scoStarting) {
                Log.d(TAG, "onHeadSetAvailable, ignore: startBluetoothSco was already invoked");
                return;
            }
            if (!immediate && isScoConnected()) {
                Log.d(TAG, "onHeadSetAvailable, ignore: SCO audio state is " + scoState);
                return;
            }
            // start the SCO audio stream after a short delay
            if (!handler.hasMessages(MSG_START_SCO)) {
                handler.sendEmptyMessageDelayed(MSG_START_SCO, 1500);
            }
        }
    }
    
    private void handleHeadsetDisconnected() {
        if (null != headsetListener) {
            headsetListener.onHeadsetDisconnected();
        }
        if (null != scoListener) {
            // The SCO loss is reported only if SCO was connected; the state is then reset, any
            // pending start cancelled and a started SCO stopped.
            if (isScoConnected()) {
                if (null != scoListener) {
                    scoListener.onScoDisconnected();
                }
            }
            scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            handler.removeMessages(MSG_START_SCO);
            if (scoStarting) {
                audioManager.stopBluetoothSco();
                scoStarting = false;
            }
        }
   }
	
    /**
     * True only for the connected state; connecting counts as not connected.
     */
    public boolean isScoConnected() {
        return AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState;
    }

    public void connect() {
        if (null != adapter) {
            // The proxies arrive later through profileListener, not from these calls.
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);

            if (scoListener != null) {
                // Registered under the same scoListener condition that disconnect uses to
                // unregister it.
                context.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            }
        }
    }

    public void disconnect() {
        
        // Cancelled before teardown, so a queued message cannot start SCO afterwards.
        handler.removeMessages(MSG_START_SCO);
        
        if (null != adapter) {
            if (scoListener != null) {
                if (scoStarting) {
                    if (null != audioManager) {
                        audioManager.stopBluetoothSco();
                    }
                }
                context.unregisterReceiver(scoStateReceiver);
            }
            if (null != headset) {
            	context.unregisterReceiver(headsetStateReceiver);
                BluetoothHeadset closed = headset;
                // Cleared before closing the proxy, so a later HEADSET onServiceDisconnected skips
                // a second unregister.
                headset = null;
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, closed);
            }
            if (null != a2dp) {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
        }
        // Resets even when there is no adapter; only the headset listener is dropped, while
        // scoListener is kept.
        scoStarting = false;
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        headsetListener = null;
    }

}
