package com.belrazo.mepwl.fcm

import com.google.android.gms.common.GoogleApiAvailability
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepwl.WLApplication
import com.belrazo.util.Log

open class GoogleWLApp : WLApplication() {
    override fun onCreate() {
        super.onCreate()
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // 0: success, 18: service is updating
        if (result == 0 || result == 18) {
            // Only this installs FcmPushProvider. Without it, the FcmPushProvider casts in
            // FCMService and HeadsUpBroadcastReceiver throw.
            MepClientInternal.setAccountCallback(FcmPushProvider())
        } else {
            Log.i(TAG, "Google service is unavailable({}) right now.", result)
        }
    }

    companion object {
        private const val TAG = "GoogleWLApp"
    }
}
