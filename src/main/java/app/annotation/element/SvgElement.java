/*
 * Base type for vector annotation elements. It keeps stroke and fill settings, a Path and a
 * parent/children tree, and supplies drawing, hit testing, cloning and svg style output;
 * subclasses build on it by overriding updatePath, translateBy, drawShape and getHandles. Colours
 * set directly win over those parsed from a CSS style string. The path is built on demand through
 * updatePath, and setPath refreshes the cached bounds from it; draw paints the shape and then its
 * handles. Page view, locking and the unique id pass through the tree, while visibility, clipping
 * and user data come from the AnnotationManager singleton.
 */
package app.annotation.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SvgElement extends ChatProvider implements Serializable {

    private String uniqueId;               // The unique identifier
    private String label;           // The name of the tag
    private CssStyle style;
    /**
     * Cached copy of the bounds, refreshed by setPath and emptied when the path is cleared;
     * getBounds computes fresh bounds and does not read it.
     */
    private RectF bounds;
    private Integer strokeColor;    // null if no stroke
    private Integer alpha = 255;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    protected float strokeWidth = 2f;     // By default
    private Integer fillColor;      // null if not filled
    protected com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback pageView;
    private boolean hidden = false;
    protected ShapeBase markers;
    /**
     * Multiplies handle sizes and the hit-rect inset; setScale also folds it into strokeWidth.
     */
    protected float scale = 1f;
    /**
     * Built on demand by updatePath in subclasses. copyFrom assigns the source's Path object, so
     * both elements refer to it until a subclass copies it.
     */
    protected Path path = null;
    protected Paint fillPaint;

    protected Paint grayPaint;
    /**
     * The handle that findNearbyPoint last matched; it is left unchanged when no handle is near.
     */
    protected PointF nearestPoint;
    protected Map<String, String> attributes = null;

    // Drag edge
    private static int handleStrokeWidth = 2;
    /**
     * Static, so one value serves every element; it sizes drawn handles, the hit-rect inset and
     * the nearby-point radius.
     */
    protected static int handleRadius = 24;
    private static int handleDotRadius = 10;
    /**
     * One Paint is reused for every handle circle; drawHandles sets its style, colour and alpha
     * again before each circle.
     */
    private Paint paint = new Paint();

    private TagElement parent = null;
    private Boolean locked = false;
    private List<SvgElement> children = null;
    /**
     * Counts the children that have reported completion during notifyWhenComplete.
     */
    private int completedCount = 0;
    public SvgElement() {
        super();
        new Paint();
    }

    public enum ElementType {
        svgGroup, svgPath,
        svgRect, svgCircle, svgEllipse,
        svgLine, svgPolyline, svgPolygon,
        svgText, svgImage, svgAudio
    }

    /**
     * strokeWidth is multiplied rather than replaced, so calls compound: width 2 after setScale(2)
     * twice is 8, while scale itself ends at 2.
     */
    public void setScale(float scale) {
        this.scale = scale;
        this.strokeWidth *= scale;
    }

    protected Paint getGrayPaint() {
        if (grayPaint == null) {
            grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            grayPaint.setStyle(Paint.Style.FILL);
            grayPaint.setColor(Color.GRAY);
            grayPaint.setAlpha(127);
        }
        return grayPaint;
    }

    protected Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.CYAN);
        }
        return fillPaint;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgElement retVal = (SvgElement) super.clone();
        if (retVal != null) {
            // copyFrom(this) on the copy gives it its own children list, each child copied and
            // reparented, its own attributes map and a cloned markers object.
            retVal.copyFrom(this);
        }
        return retVal;
    }
    // returns the bounds of the current graphic
    @Override
    public RectF getBounds() {

        // Computed on each call: the path's bounds, widened by strokeWidth on every side when a
        // stroke colour exists. A circle at (50,50) with radius 10 and width 2 gives
        // (38,38,62,62).
        if (path == null) updatePath();
        RectF bounds = new RectF();
        // With no path the result is the empty rect at the origin, which is still widened when a
        // stroke colour exists.
        if (path != null) {
            path.computeBounds(bounds, true);
        }

        if (getStrokeColor() != null) {
            bounds.inset(-strokeWidth, -strokeWidth);
        }

        return bounds;
    }

    public Rect getHitRect() {
        Rect hitRect = new Rect();
        getBounds().roundOut(hitRect);
        // Each side grows by round(handleRadius * scale) + 1; at scale 1 that is 25, turning
        // (38,38,62,62) into (13,13,87,87).
        int inset = Math.round(handleRadius * scale) + 1;
        hitRect.left -= inset;
        hitRect.top -= inset;
        hitRect.right += inset;
        hitRect.bottom += inset;
        return hitRect;
    }
    protected boolean isWithinClip(RectF inRect) {

        RectF clip = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getBoundsRect();
        // A null clip from the manager accepts everything; otherwise the rect must lie wholly
        // inside the clip, and overlapping it is not enough.
        return clip == null || clip.contains(inRect);
    }

    protected int getLayerIndex(String userId) {
        // -1 means the manager does not know the user; otherwise the user's level is returned.
        int index = -1;
        User2 user = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getUser(userId);
        if (user != null)
            index = user.getLevel();
        return index;
    }

    protected int getLayerColor(String userId) {
        // The parsed constant is the fallback for unknown users; for a known user, the user's rank
        // is returned as the colour.
        int color = Color.parseColor("#F0F0F5");
        User2 user = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getUser(userId);
        if (user != null)
            color = user.getRank();
        return color;
    }

    public boolean isInBounds() {

        return isWithinClip(getBounds());
    }

    /**
     * Mode 1 shows layers of unknown users and otherwise only the current user's layer, hiding
     * that too when there is no current user. Mode 3 hides every layer. Mode 2 needs both users
     * known and equal, so layers of unknown users are hidden. Any other mode shows all.
     */
    protected boolean isLayerVisible(String userId) {
        if (com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getMode() == 1) {
            User2 currentUser = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getCurrentUser();
            User2 layerUser = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getUser(userId);
            if (layerUser == null)
                return true;
            if (currentUser != null)
                return currentUser.equals(layerUser);
            else return false;
        } else if (com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getMode() == 3) {
            return false;
        } else if (com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getMode() == 2) {
            User2 currentUser = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getCurrentUser();
            User2 layerUser = com.belrazo.binder.ui.annotation.model.AnnotationManager.getInstance().getUser(userId);
            return currentUser != null && layerUser != null && currentUser.equals(layerUser);
        } else
            return true;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isFillable() {
        return false;
    }

    public List<PointF> getHandles() {
        return null;
    }

    /**
     * Handles are drawn after the shape so they sit on top of it.
     */
    public void draw(final Canvas c) {
        drawShape(c);
        drawHandles(c);
    }

    /**
     * The opposite translation undoes the move when the new bounds leave the clip, so the element
     * either moves fully or stays where it was.
     */
    public void moveElement(float dx, float dy) {
        translateBy(dx, dy);

        if (!isInBounds()) {
            float ddx = 0f - dx;
            float ddy = 0f - dy;
            translateBy(ddx, ddy);
        }
    }

    protected void drawHandles(Canvas c) {
        // get the handles from the figure and draw them
        List<PointF> pointFList = getHandles();
        if (pointFList != null) {
            for (PointF p : pointFList) {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLUE);
                paint.setAlpha(200);
                // Each handle is three circles, all multiplied by scale and drawn at alpha 200: a
                // blue ring of width 2 and radius 24, a white disc of radius 22 inside it, and a
                // blue dot of radius 10.
                paint.setStrokeWidth(handleStrokeWidth * scale);
                c.drawCircle(p.x, p.y, handleRadius * scale, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setAlpha(200);
                c.drawCircle(p.x, p.y, (handleRadius - handleStrokeWidth) * scale, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLUE);
                paint.setAlpha(200);
                c.drawCircle(p.x, p.y, handleDotRadius * scale, paint);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only getUniqueId, which falls back to the parent's id, so a child without
        // its own id equals its parent; an element with no id equals nothing.
        if (!(obj instanceof SvgElement))
            return false;
        if (this.getUniqueId() == null)
            return false;

        if (obj != null && this.getUniqueId().equals(((SvgElement) obj).getUniqueId()))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id gives the same hash, and an element without an id falls back
        // to its identity hash.
        String id = getUniqueId();
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * Unlike moveElement, this move is not checked against the clip.
     */
    public void moveBy(float dx, float dy, boolean bCheck) {
        translateBy(dx, dy);
    }

    // All children must be notified when these happen as well.
    public void notifyWhenComplete(final ResultCallback<Void> callback) {
        // With no children the callback completes at once. Otherwise it fires when the count
        // reaches the child count, so an element with children completes only through its
        // descendants.
        if (children != null && children.size() > 0) {
            // The counter is shared, so a second call before all children finish restarts the
            // count. If any child reports an error, the error is passed on to the callback.
            completedCount = 0;
            for (SvgElement child : children) {
                child.notifyWhenComplete(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        // The count is compared after each increment, so the callback fires once,
                        // when the last child completes.
                        completedCount++;
                        if (completedCount == children.size()) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.d("SvgElement", "onError() called with: " + "errorCode = [" + errCode + "], message = [" + errMsg + "]");
                        callback.onError(errCode, errMsg);
                    }
                });
            }
        } else {
            callback.onCompleted(null);
        }
    }

    public ShapeBase getMarkers() {
        return markers;
    }

    public ElementType getElementType() {
        return ElementType.svgPath;
    }

    /**
     * Returns the uniqueId of this element
     */
    public String getUniqueId() {
        // Falls back to the parent's id, which may itself come from further up, so the nearest
        // ancestor that has an id supplies it.
        String uniqueId = this.uniqueId;
        if (uniqueId == null && getParent() != null) {
            uniqueId = getParent().getUniqueId();
        }
        return uniqueId;
    }

    /**
     * Sets the uniqueId for this element
     *
     * @param uniqueId The uniqueId
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }


    /**
     * Returns the label of this element
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the label for this element
     *
     * @param label The label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void drawShape(final Canvas c) {

    }

    public abstract AnnotationType getType();

    public int getDefaultSize() {
        return 0;
    }

    public String getDescription() {
        return "";
    }

    public String getTextContent() {
        return "";
    }

    public static class CssStyle implements Serializable {
        HashMap<String, String> properties = new HashMap<String, String>();

        /**
         * Alpha is dropped and a null colour gives black: 0x80FF0000 yields rgb(255,0,0).
         */
        public static String toRgbString(Integer color) {
            if (color == null)
                return "rgb(0,0,0)";
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        private Integer toArgb(int rgb) {
            // A zero alpha byte is read as opaque, so 0x00FF0000 becomes 0xFFFF0000; a fully
            // transparent colour cannot come from hex or rgb().
            if ((rgb & 0xff000000) == 0) {
                return 0xff000000 | rgb;
            }
            return rgb;
        }

        public Integer getColor(String key) {
            String value = properties.get(key);
            if (value == null) {
                return null;
            }

            if (value.startsWith("#")) {
                try {
                    // Short forms are expanded, so #FFF reads as 0xFFFFFF. Eight digits
                    // starting at 8 or above overflow int and return null.
                    String hex = value.substring(1);
                    if (hex.length() == 3) {
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    int rgb = Integer.parseInt(hex, 16);
                    return toArgb(rgb);
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
            // rgb(255, 0, 0) is stripped to 255,0,0 and packs to 0xFF0000, which toArgb makes
            // 0xFFFF0000; any count other than three parts returns null. rgba strings do not match
            // here, because their fourth character differs.
            if (value.startsWith("rgb(")) {
                String substring = value.substring(4);
                substring = substring.replace(")", "");
                substring = substring.replace(" ", "");
                substring = substring.replace("\t", "");
                substring = substring.replace("\n", "");
                try {
                    String[] c = substring.split(",");
                    if (c.length != 3) {
                        return null;
                    }
                    int r = Integer.parseInt(c[0], 10);
                    int g = Integer.parseInt(c[1], 10);
                    int b = Integer.parseInt(c[2], 10);
                    return toArgb(r << 16 | g << 8 | b);
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
            // Alpha must be an integer from 0 to 255; a fractional value fails to parse and gives
            // null. The result skips toArgb, so rgba(0,0,0,0) stays fully transparent.
            if (value.startsWith("rgba(")) {
                String substring = value.substring(5);
                substring = substring.replace(")", "");
                substring = substring.replace(" ", "");
                substring = substring.replace("\t", "");
                substring = substring.replace("\n", "");
                try {
                    String[] c = substring.split(",");
                    if (c.length != 4) {
                        return null;
                    }
                    int r = Integer.parseInt(c[0], 10);
                    int g = Integer.parseInt(c[1], 10);
                    int b = Integer.parseInt(c[2], 10);
                    int a = Integer.parseInt(c[3], 10);
                    return a << 24 | r << 16 | g << 8 | b;
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
            return null;
        }

        public String getProperty(String key) {
            return properties.get(key);
        }

        /**
         * Private, so only setStyle2 builds it. Each ';' entry is split on ':' and, failing that,
         * on '='. Entries that do not split into exactly two parts are dropped, and a repeated key
         * keeps its last value, so fill:#FFF;stroke=red stores both fill and stroke.
         */
        private CssStyle(String data) {
            if (data == null)
                return;
            String[] allProperties = data.split(";");

            for (String prop : allProperties) {
                String[] chunks = prop.split(":");
                if (chunks.length == 2) {
                    properties.put(chunks[0].trim(), chunks[1].trim());

                } else {
                    chunks = prop.split("=");
                    if (chunks.length == 2) {
                        properties.put(chunks[0].trim(), chunks[1].trim());

                    }
                }
            }
        }

    }

    public void onChanged() {
        // By default we do nothing in this method.
    }

    /**
     * Subclasses may do something different.
     */
    public void onTouchMove(float x, float y) {

    }

    /**
     * Used for tap selection tests etc. Return true if the given point hit the shape.
     *
     * @param x x coordinate in local coordinate space.
     * @param y y coordinate.
     * @return true if the shape considers the point to hit it.
     */
    public boolean containsPoint(float x, float y) {
        // The default tests the stroke-widened bounding rect, not the shape itself.
        return getBounds().contains(x, y); // default...
    }

    /**
     * Returns true if given point is near any point within this element
     *
     * @param p The point
     * @return True if the point is found near
     */
    public boolean findNearbyPoint(PointF p) {
        List<PointF> pts = getHandles();
        if (pts != null) {
            for (PointF curPoint : pts) {
                // The first handle within handleRadius * 2, which is 48 and not multiplied by
                // scale, wins even if a later handle is closer.
                if (distance(p, curPoint) <= handleRadius * 2) {
                    nearestPoint = curPoint;
                    return true;
                }
            }
        }
        return false;
    }

    private float distance(PointF a, PointF b) {
        // Distance (d) between two points (x1,y1) and (x2,y2)
        // d = SQRT (X1 - X2)^2 + (Y1 - Y2)^2
        return (float) Math.sqrt(Math.pow((a.x - b.x), 2) + Math.pow((a.y - b.y), 2));
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public void setStrokeCap(Paint.Cap cap) {
        strokeCap = cap;
    }

    /**
     * An explicitly set colour wins; otherwise the style's stroke entry is parsed again on each
     * call.
     */
    public Integer getStrokeColor() {
        if (strokeColor != null)
            return strokeColor;
        if (style != null)
            return style.getColor("stroke");
        return null;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public Integer getFillColor() {
        // Same precedence as getStrokeColor, using the style's fill entry.
        if (fillColor != null)
            return fillColor;
        if (style != null)
            return style.getColor("fill");
        return null;
    }

    public Integer getAlpha() {
        return alpha;
    }

    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isVisible() {
        return !isRemoved() && !hidden;
    }

    /**
     * Builds a new Paint on each call; the element's alpha is not applied to the fill.
     */
    Paint createFillPaint() {
        Integer color = getFillColor();
        if (color == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    Paint createStrokePaint() {
        Integer color = getStrokeColor();
        if (color == null) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        // setAlpha runs after setColor, so the element's alpha replaces the alpha carried in the
        // colour.
        paint.setAlpha(alpha);
        paint.setStrokeCap(strokeCap);
        return paint;
    }

    /**
     * Returns null, after logging, when cloning is not supported.
     */
    public SvgElement copy() {
        SvgElement copy = null;
        try {
            copy = (SvgElement) clone();

        } catch (CloneNotSupportedException e) {
            Log.e("SvgElement", "cloneElement: ", e);
        }

        return copy;
    }

    public CssStyle getStyle() {
        return style;
    }

    /**
     * Replaces any earlier style; a null string gives a style with no properties.
     */
    public void setStyle2(String data) {
        style = new CssStyle(data);
    }

    /**
     * Passes the page view down the whole tree, so every descendant gets the same handler.
     */
    public void setPageView(com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback controller) {
        this.pageView = controller;
        if (children != null) {
            for (SvgElement e : children) {
                e.setPageView(controller);
            }
        }
    }

    /**
     * Style, bounds and path are assigned by reference, so later changes to those objects show in
     * both elements; children, attributes and markers get their own copies.
     */
    public void copyFrom(SvgElement cloned) {
        super.copyBase(cloned);
        this.label = cloned.label;
        this.uniqueId = cloned.uniqueId;
        this.style = cloned.style;
        this.bounds = cloned.bounds;
        this.strokeColor = cloned.strokeColor;
        this.alpha = cloned.alpha;
        this.strokeCap = cloned.strokeCap;
        this.strokeWidth = cloned.strokeWidth;
        this.fillColor = cloned.fillColor;
        this.path = cloned.path;
        this.hidden = cloned.hidden;
        // When the source has no children, this element's list is left as it was.
        if (cloned.children != null) {
            children = new ArrayList<>();
            for (SvgElement child : cloned.children) {
                SvgElement copy = child.copy();
                // Children are reparented to this element, which must then be a TagElement or the
                // cast throws.
                copy.setParent((TagElement) this);
                children.add(copy);
            }
        }
        if (cloned.attributes != null) {
            this.attributes = new HashMap<>(cloned.attributes);
        } else {
            this.attributes = null;
        }
        this.locked = cloned.locked;

        DelegateAnnotation retVal = cloned.markers;
        if (retVal != null) {
            try {
                // If cloning the markers fails, the error is logged and this element keeps
                // whatever markers it already had.
                this.markers = (ShapeBase) retVal.clone();
            } catch (CloneNotSupportedException e) {
                Log.e("SvgElement", "Error when clone element", e);
            }
        }
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void refresh() {
        updatePath();
    }

    public TagElement getParent() {
        return parent;
    }
    public void setParent(TagElement parent) {
        this.parent = parent;
    }

    public Boolean isLocked() {
        // Locked when this element or any ancestor is locked, checked recursively up the parents.
        if (getParent() != null) {
            return locked || getParent().isLocked();
        } else {
            return locked;
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Sets the same state on every descendant, so unlocking a parent also unlocks children
        // that were locked on their own.
        if (getChildren() != null) {
            for (SvgElement svgElement : getChildren()) {
                svgElement.setLocked(locked);
            }
        }
    }
    public List<SvgElement> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<SvgElement> children) {
        this.children = children;
    }

    public void translateBy(float dx, float dy) {

    }

    public void setPath(Path p) {
        path = p;
        if (p != null) {
            if (bounds == null)
                bounds = new RectF();
            // path is set before getBounds runs, so the cached bounds come from the new path.
            // Because the path is non-null, getBounds does not call updatePath again, which lets
            // updatePath call setPath without recursing.
            bounds.set(getBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    public void updatePath() {

    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueId() + ", " + getElementType();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * True for a sign field that holds its signee's signature.
     */
    public boolean isSigned() {
        return false;
    }

    /**
     * True when the element carries highlight rects to add or remove along with its svg tag.
     */
    public boolean hasRectChanges() {
        return false;
    }

    public void collectRectChanges(List<String> added, List<String> removed) {
    }

    /**
     * The paint of the element's outline, or null when it has no stroke colour.
     */
    protected Paint getPaint() {
        return createStrokePaint();
    }

    /**
     * The page that loads the element's resources (its image), or null before the element is on a
     * page.
     */
    public com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback getHandler() {
        return pageView;
    }

    /**
     * The svg style attribute of the element's fill, stroke and stroke width.
     */
    protected String styleAttribute() {
        Integer stroke = getStrokeColor();
        Integer fill = getFillColor();
        // The width is rounded for %d and the opacity is alpha / 255 printed with %f, so alpha 255
        // and width 2.6 give stroke-width:3 and stroke-opacity:1.000000. Caps other than ROUND and
        // SQUARE are written as butt.
        return String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-width:%d;stroke-opacity:%f;stroke-linecap:%s;\"",
                fill == null ? "none" : CssStyle.toRgbString(fill), stroke == null ? "none" : CssStyle.toRgbString(stroke),
                Math.round(getStrokeWidth()), getAlpha() / 255.0, getStrokeCap() == Paint.Cap.ROUND ? "round"
                        : getStrokeCap() == Paint.Cap.SQUARE ? "square" : "butt");
    }

}
