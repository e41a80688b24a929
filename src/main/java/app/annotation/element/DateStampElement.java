package app.annotation.element;

/**
 * A date field (type 80): the signee's tap fills it with the date of signing.
 */
public class DateStampElement extends DelegateAnnotation {

    public DateStampElement() {
        signType = 80;
    }

    public void setDateText(String date) {
        setText(date);
    }
}
