/*
 * Concrete MeetException subtype that adds no fields or behavior of its own.
 */
package com.belrazo.binder.ui.meet;

public class DefaultMeetException extends MeetException {

}
