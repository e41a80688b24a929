package com.belrazo.meetsdk;

/**
 * A meeting error: a code (see error.MeetErrors) and an optional message.
 */
public abstract class MeetError {

    public abstract int getCode();

    public int getErrorCode() {
        return getCode();
    }

    public abstract String getMessage();

    @Override
    public String toString() {
        return "MeetError[code=" + getCode() + ", message=" + getMessage() + "]";
    }
}
