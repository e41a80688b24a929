package app.annotation.element;

/**
 * Colour of the selection frame drawn around a selected text or bubble element. The home screen
 * sets it to the app's accent colour.
 */
public final class AnnotationElement {
    public static int themeColor = 0xff1f5fad;

    private AnnotationElement() {
    }
}
