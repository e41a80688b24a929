/*
 * Models a rectangle annotation with optional rounded corners, stored as left, top, width and
 * height floats. It can be drawn through an Android Path or written out as an SVG rect string.
 * translateBy and onTouchMove change the fields and then call updatePath; drawShape builds the
 * path only when none exists yet. This class's setScale and the setters change fields only, so the
 * path stays stale until updatePath runs. Both the path and the SVG output take the corner radius
 * from rx, capped at half the shorter side minus one and floored at zero. onTouchMove only resizes
 * when nearestPoint exactly equals one of the four corners returned by getHandles.
 */
package app.annotation.element;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class RectAnnotation extends SvgElement
{
    /**
     * Top-left corner, in the same coordinate space as touch points and handles; width and height
     * extend right and down from it.
     */
    private float left;
    private float top;
    private float width;
    private float height;
    /**
     * Corner radii: only rx sizes the drawn corners, while ry matters only to getTextContent's
     * choice of whether to write rx/ry attributes.
     */
    private float rx;
    private float ry;

    @Override
    public String getDescription ()
    {
        // Builds an SVG inline style attribute; a null stroke or fill colour becomes none, and
        // only the RGB channels are written.
        StringBuffer desc = new StringBuffer ();
        String srs = "none", sfs = "none";
        Integer sc = getStrokeColor();
        if (sc != null)
        {
            int r = Color.red ( sc );
            int g = Color.green ( sc );
            int b = Color.blue ( sc );
            srs = String.format (Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        if (getFillColor () != null)
        {
            int r = Color.red (getFillColor ());
            int g = Color.green ( getFillColor () );
            int b = Color.blue ( getFillColor ());
            sfs = String.format (Locale.US,"rgb(%d,%d,%d)", r, g, b);
        }

        // Stroke opacity is alpha over 255, printed with six decimals by %f, so alpha 128 gives
        // 0.501961. Width and miter limit are both the rounded stroke width, and the linecap is
        // round only for Paint.Cap.ROUND, otherwise butt. Locale.US keeps the decimal separator a
        // dot whatever the device locale.
        desc.append (String.format (Locale.US,"style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\""
                , sfs, srs, (getAlpha () * 1.0 / 255)
                , Math.round (getStrokeWidth ())
                , (getStrokeCap () == Paint.Cap.ROUND ? "round" : "butt")
                , "round"
                , Math.round (getStrokeWidth ())));

        return desc.toString ();
    }

    @Override
    public String getTextContent ()
    {
        RectF bounds = new RectF ();
        bounds.top = getTop ();
        bounds.bottom = getTop () + getHeight ();
        bounds.left = getLeft ();
        bounds.right = getLeft () + getWidth ();
        float min = Math.min (bounds.height (), bounds.width ());
        float rmax = getRx ();

        // Radius clamp example: a 40x20 rect with rx 15 has min 20, so radius = min(15, 9) = 9; a
        // side of 2 or less drives the radius to 0.
        float radius = Math.min (getRx (), min / 2 - 1);

        if (radius <= 0)
            radius = 0;

        String ret;
        // The rx/ry attributes are written only when either stored radius is non-zero, and both
        // carry the clamped rx-based radius; every number is truncated to int.
        if (rx == 0 && ry == 0)
            ret = String.format (Locale.US,"<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left, (int) top, (int) width, (int) height, getDescription ());
        else
            ret = String.format (Locale.US,"<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\"  width=\"%d\" height=\"%d\" %s/>", (int) left, (int) top, (int) radius, (int) radius, (int) width, (int) height, getDescription ());
        return ret;
    }

    @Override
    public void translateBy (float x, float y)
    {
        // Moves without resizing, then rebuilds the path so the drawing follows.
        left += x;
        top += y;

        updatePath ();
    }

    public float getHeight ()
    {
        return height;
    }

    public float getRx ()
    {
        return rx;
    }

    public float getRy ()
    {
        return ry;
    }

    @Override
    public List<PointF> getHandles ()
    {
        // Corner order is top-left, bottom-left, top-right, bottom-right; onTouchMove compares
        // nearestPoint against these exact coordinates.
        List<PointF> items = new ArrayList<PointF> ();
        items.add (new PointF (left, top));
        items.add (new PointF (left, top + height));
        items.add (new PointF (left + width, top));
        items.add (new PointF (left + width, top + height));
        return items;
    }

    public float getWidth ()
    {
        return width;
    }

    public float getLeft ()
    {
        return left;
    }

    public float getTop ()
    {
        return top;
    }

    public void setHeight (float value)
    {
        height = value;
    }

    public void setRx (float value)
    {
        rx = value;
    }

    public void setRy (float value)
    {
        ry = value;
    }

    @Override
    public AnnotationType getType ()
    {
        return AnnotationType.Rect;
    }

    public void setWidth (float value)
    {
        width = value;
    }

    public void setLeft (float value)
    {
        left = value;
    }

    public void setTop (float value)
    {
        top = value;
    }

    @Override
    public ElementType getElementType ()
    {
        return ElementType.svgRect;
    }

    @Override
    public Object clone () throws CloneNotSupportedException
    {
        return super.clone ();
    }

    // the dragging operation on nearestPoint
    @Override
    public void onTouchMove (float x, float y)
    {
        // do resizing
        if (nearestPoint.x == left && nearestPoint.y == top)
        {
            // Top-left drag keeps the bottom-right corner fixed: with left 10, width 50 and a drag
            // from x 10 to 4, width becomes 56 and left becomes 4.
            width = width + nearestPoint.x - x;
            height = height + nearestPoint.y - y;
            left = x;
            top = y;
        }
        else if (nearestPoint.x == left && nearestPoint.y == top + height)
        {
            // Bottom-left drag keeps the right edge and the top fixed, so only left moves while
            // height follows y directly.
            width = width + nearestPoint.x - x;
            height = height - nearestPoint.y + y;
            left = x;
        }
        else if (nearestPoint.x == left + width && nearestPoint.y == top)
        {
            // Top-right drag keeps the left edge and the bottom fixed, so only top moves.
            width = width - nearestPoint.x + x;
            height = height + nearestPoint.y - y;
            top = y;
        }
        else if (nearestPoint.x == left + width && nearestPoint.y == top + height)
        {
            // Bottom-right drag keeps left and top fixed and changes only the size.
            width = width - nearestPoint.x + x;
            height = height - nearestPoint.y + y;
        }

        // When nearestPoint matches no corner, no field changes, but the path is rebuilt anyway.
        updatePath ();

        // The handle follows the finger, so on the next move it again equals the dragged corner's
        // new coordinates.
        nearestPoint.x = x;
        nearestPoint.y = y;
    }

    @Override
    public void setScale (float factor)
    {
        // Every geometric field, radii included, is scaled about the origin by the same factor.
        super.setScale (factor);
        left *= factor;
        top *= factor;
        rx *= factor;
        ry *= factor;
        width *= factor;
        height *= factor;

    }

    @Override
    public void copyFrom (SvgElement src)
    {
        // Giving path a new Path built from the current one means updatePath's in-place rewind
        // only touches this element's own object.
        super.copyFrom (src);
        if (path != null)
            path = new Path (path);
        // The cast throws ClassCastException when src is not a RectAnnotation.
        RectAnnotation rectSrc = (RectAnnotation) src;
        left = rectSrc.left;
        top = rectSrc.top;
        width = rectSrc.width;
        height = rectSrc.height;
        rx = rectSrc.rx;
        ry = rectSrc.ry;

    }

    @Override
    public void drawShape (Canvas canvas)
    {
        // Invisible elements draw nothing; a null paint also skips drawing, even after the path
        // has been built.
        if (!isVisible ())
            return;
        if (path == null)
            updatePath ();
        Paint bp = getPaint ();
        if (bp != null)
            canvas.drawPath (path, bp);
    }

    @Override
    public void updatePath ()
    {
        // An existing Path is rewound and reused rather than reallocated on every move.
        if (path == null)
            path = new Path ();
        else
            path.rewind ();
        RectF bounds = new RectF ();
        bounds.top = getTop ();
        bounds.bottom = getTop () + getHeight ();
        bounds.left = getLeft ();
        bounds.right = getLeft () + getWidth ();
        float min = Math.min (bounds.height (), bounds.width ());
        float rmax = getRx ();

        float radius = Math.min (getRx (), min / 2 - 1);

        if (radius <= 0)
            radius = 0;

        path.addRoundRect (bounds, radius, radius, Path.Direction.CW);
        setPath (path);
    }
}
