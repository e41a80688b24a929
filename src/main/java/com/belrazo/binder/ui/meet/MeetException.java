package com.belrazo.binder.ui.meet;

/**
 * A failure of a meet operation.
 */
public class MeetException extends Exception {
}
