package app.annotation.element;

/**
 * A marker shape carried by another element (SvgElement.markers), copied along with it.
 */
public class ShapeBase extends DelegateAnnotation {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
