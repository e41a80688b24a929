package com.belrazo.mepsdk.util;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.util.Log;

/**
 * The org's SSO options for the sign-in screens of one activity. A fetch keeps the options (observers
 * of getSsoOptionLiveData hear of them) and caches them on the device ("moxo_idps", "idps_valid"),
 * which the screens read before the next fetch.
 */
public class SSOViewModel extends ViewModel {
    private static final String TAG = "SSOViewModel";

    private final MutableLiveData<SsoOption> ssoOption = new MutableLiveData<>();

    public void fetchSsoOptions(final ResultCallback<SsoOption> callback) {
        UserInteractor.getInstance().fetchSsoOption(new ResultCallback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption option) {
                Log.d(TAG, "fetchSsoOptions: {}", option);
                ssoOption.setValue(option);
                SharedPrefsUtils.putPreference(SessionManager.getContext(), "moxo_idps", SsoHelper.toJson(option));
                SharedPrefsUtils.putPreference(SessionManager.getContext(), "idps_valid", Boolean.TRUE);
                if (callback != null) {
                    callback.onCompleted(option);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "fetchSsoOptions: errorCode={}, message={}", errorCode, errorMessage);
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * True once a fetch has brought the options.
     */
    public boolean hasSsoOption() {
        return ssoOption.getValue() != null;
    }

    /**
     * The fetched options; empty ones before a fetch.
     */
    public SsoOption getSsoOption() {
        SsoOption option = ssoOption.getValue();
        return option == null ? new SsoOption() : option;
    }

    /**
     * The options cached on the device by an earlier fetch.
     */
    public SsoOption getDefaultSsoOption() {
        return SsoHelper.parseSsoOptions((String) SharedPrefsUtils.getPreference(SessionManager.getContext(),
                "moxo_idps", ""));
    }

    public LiveData<SsoOption> getSsoOptionLiveData() {
        return ssoOption;
    }
}
