package com.belrazo.sdk.common.impl;

import com.belrazo.mepsdk.MEPErrorCode;
import com.belrazo.mepsdk.MepClientInternal;

/**
 * Turns the error codes of the model layer (the server's status codes, 3000 for no network) into
 * the SDK's codes, which MepClientInternal.convertErrorCode turns into MEP error codes: 2 network,
 * 3 permission, 6 invalid account, 7 not found; any other code gives 0 (unknown).
 */
public class ErrorCodeUtils {

    public static int convertToSDKErrorCode(int errorCode) {
        switch (errorCode) {
            case 3000:
                return 2;
            case 403:
                return 3;
            case 401:
                return 6;
            case 404:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * The message of the MEP error an SDK code stands for.
     */
    public static String convertToSDKErrorMessage(int sdkErrorCode) {
        int code = MepClientInternal.convertErrorCode(sdkErrorCode);
        for (MEPErrorCode error : MEPErrorCode.values()) {
            if (error.getErrorCode() == code) {
                return error.getMessage();
            }
        }
        return MEPErrorCode.MEPUnknownError.getMessage();
    }
}
