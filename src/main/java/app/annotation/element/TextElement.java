package app.annotation.element;

/**
 * A text tag read from an svg. As a page element it is a text annotation, a date field or a text
 * field, depending on the type the element was saved with.
 */
public class TextElement extends DelegateAnnotation {

    /**
     * This text as a text annotation (type 10).
     */
    public DelegateAnnotation toTextElement() {
        signType = 10;
        return this;
    }
}
