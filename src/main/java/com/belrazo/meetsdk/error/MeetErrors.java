/*
 * Every factory method ends in create(int, String), which wraps the two values in an anonymous
 * MeetError. The one-argument forms leave the message null.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.MeetError;

/**
 * Makes MeetError values from a code and an optional message.
 */
public final class MeetErrors {

    private MeetErrors() {
    }

    public static MeetError create(int code) {
        return create(code, null);
    }

    public static MeetError fromCode(int code) {
        return create(code);
    }

    public static MeetError fromCodeAndMessage(int code, String message) {
        return create(code, message);
    }

    /**
     * The code and message are captured as final locals, so each returned error reports exactly
     * the values it was made with. For example, create(274) gives code 274 and a null message.
     */
    public static MeetError create(final int code, final String message) {
        return new MeetError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }
}
