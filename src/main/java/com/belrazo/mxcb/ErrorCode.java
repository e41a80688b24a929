package com.belrazo.mxcb;

/**
 * Result codes the co-browse page reports, by their numbers in declaration order.
 */
public enum ErrorCode {
    NO_ERROR,
    PENDING_CALL,
    INVALID_PARAM,
    INVALID_STATE,
    UNKOWN_ERROR;

    /**
     * A number outside the known codes is UNKOWN_ERROR.
     */
    public static ErrorCode fromCode(int code) {
        ErrorCode[] codes = values();
        return code >= 0 && code < codes.length ? codes[code] : UNKOWN_ERROR;
    }
}
