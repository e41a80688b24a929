package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.ConnectionController;

import java.util.List;

/**
 * The VoIP device of a meet session's audio (AudioProvider implements it).
 */
public interface DeviceManager extends ConnectionController {

    class VoipJoinOptions {
        public boolean muted;
    }

    interface VoipLeftListener {
        void onVoipLeft(ConnectionController audio);
    }

    interface VoipRosterListener {
        void onRostersUpdated(List<AudioRoster> rosters);

        void onRostersLeft(List<AudioRoster> rosters);
    }
}
