/*
 * Defines the SDK's fixed set of error kinds, each pairing a numeric code with a readable message
 * that callers read through the two getters.
 */
package com.belrazo.mepsdk;

/**
 * Constants are not declared in numeric order (104 and 107 come after higher codes), so ordinal()
 * does not match the code; match on getErrorCode() instead.
 */
public enum MEPErrorCode {
    MEPDomainsError(101, "domains not found"),
    MEPInvalidAccountError(102, "invalid account"),
    MEPNotLinkedError(103, "account not linked"),
    MEPObjectNotFoundError(105, "object not found"),
    MEPMeetEndedError(106, "meet already ended"),
    MEPNetworkError(104, "cannot connect to server"),
    MEPUnknownError(108, "unknown error"),
    MEPAuthorizedError(109, "invalid account type"),
    MEPAccountDisabledError(110, "account not active"),
    MEPAccountLockedError(111, "account locked"),
    MEPPermissionError(107, "permission denied"),
    MEPIncorrectMeetPasswordError(112, "incorrect meet password"),
    MEPAnotherMeetInProgressError(113, "Unable to join the meeting. Another meeting is in progress.");

    MEPErrorCode(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
