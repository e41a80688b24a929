package com.belrazo.mxcb;

/**
 * State of a co-browse conference as the page reports it, by number.
 */
public final class ConferenceStatus {
    private final int code;

    private ConferenceStatus(int code) {
        this.code = code;
    }

    public static ConferenceStatus fromCode(int code) {
        return new ConferenceStatus(code);
    }

    @Override
    public String toString() {
        return "ConferenceStatus{" + code + "}";
    }
}
