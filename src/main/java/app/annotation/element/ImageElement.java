package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * An image in a box on the page, turned by a rotation about its centre: a picture added to the
 * page, and the base of the sign fields (signature 60 and initials 70 fields are ImageElements of
 * that sign type; the check box and the placed signature are subclasses). The image is a local
 * file (imagePath); in the svg it is named by its resource name (imageName), which the page
 * downloads when the element comes from the server.
 */
public class ImageElement extends SvgElement {
    public static int themeColor = 0xff1f5fad;

    protected float left;
    protected float top;
    protected float width;
    protected float height;
    protected float rawLeft;
    protected float rawTop;
    protected float rawWidth;
    protected float rawHeight;
    protected float absLeft;
    protected float absTop;
    protected float absWidth;
    protected float absHeight;
    protected boolean useRawBounds;
    protected boolean useAbsolute;
    protected float rotation;
    protected String imagePath;
    protected String imageName;
    protected String mimeType;
    protected transient Bitmap bitmap;
    protected transient Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected transient Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected RectAnnotation delegate;
    protected boolean drawingSelected;
    protected float unitSize = 372f;
    protected boolean showBorder = true;
    protected String requestId;
    /**
     * The element type this image stands for: 30 a picture, 60 a signature field, 70 an
     * initials field.
     */
    protected int signType = 30;

    @Override
    public AnnotationType getType() {
        return signType == 60 || signType == 70 ? AnnotationType.Sign : AnnotationType.Image;
    }

    @Override
    public int getDefaultSize() {
        return signType;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.svgImage;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        super.setUniqueId(uniqueId);
        requestId = uniqueId;
    }

    /**
     * A sign field is signed once it holds an image: the signee's signature or initials.
     */
    @Override
    public boolean isSigned() {
        return (signType == 60 || signType == 70) && (!TextUtils.isEmpty(imagePath) || !TextUtils.isEmpty(imageName));
    }

    /**
     * Names the signed image in the svg after its file, so the page uploads it with the element,
     * and locks the field.
     */
    public void applySignature() {
        if (!TextUtils.isEmpty(imagePath)) {
            imageName = new File(imagePath).getName();
        }
        setLocked(true);
    }

    public boolean isChecked() {
        return false;
    }

    public float getX() {
        return left;
    }

    public float getY() {
        return top;
    }

    public void setX(float x) {
        left = x;
        rawLeft = x;
        absLeft = x;
    }

    public void setY(float y) {
        top = y;
        rawTop = y;
        absTop = y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
        rawWidth = width;
        absWidth = width;
    }

    public void setHeight(float height) {
        this.height = height;
        rawHeight = height;
        absHeight = height;
    }

    public float getScaledWidth() {
        return width;
    }

    public float getScaledHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void rotate(int degrees) {
        rotation = (rotation + degrees) % 360;
        updatePath();
    }

    public PointF getCenter() {
        return new PointF(left + width / 2, top + height / 2);
    }

    /**
     * The point the image turns about: its centre.
     */
    public PointF getOrigin() {
        return getCenter();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        if (!TextUtils.equals(this.imagePath, imagePath) && bitmap != null) {
            bitmap = null;
        }
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    protected boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    @Override
    public void translateBy(float dx, float dy) {
        left += dx;
        top += dy;
        rawLeft += dx;
        rawTop += dy;
        absLeft += dx;
        absTop += dy;
        updatePath();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        left *= scale;
        top *= scale;
        width *= scale;
        height *= scale;
        rawLeft *= scale;
        rawTop *= scale;
        rawWidth *= scale;
        rawHeight *= scale;
        absLeft *= scale;
        absTop *= scale;
        absWidth *= scale;
        absHeight *= scale;
    }

    /**
     * The box turned about its centre.
     */
    @Override
    public void updatePath() {
        Path p = new Path();
        p.addRect(new RectF(left, top, left + width, top + height), Path.Direction.CW);
        if (rotation != 0) {
            Matrix m = new Matrix();
            PointF center = getCenter();
            m.setRotate(rotation, center.x, center.y);
            p.transform(m);
        }
        setPath(p);
    }

    /**
     * In the prepare mode a sign field shows as a box in its signee's colour; this builds that box
     * (the delegate) from the field's bounds.
     */
    @Override
    public void onChanged() {
        RectAnnotation box = new RectAnnotation();
        box.setUniqueId(getUniqueId());
        box.setLeft(left);
        box.setTop(top);
        box.setWidth(width);
        box.setHeight(height);
        box.setRx(4f);
        box.setRy(4f);
        box.setStrokeWidth(AnnotationManager.getInstance().getLineWidth());
        box.setStrokeColor(getLayerColor(getUniqueId()));
        box.setFillColor((getLayerColor(getUniqueId()) & 0x00ffffff) | 0x33000000);
        box.updatePath();
        delegate = box;
    }

    @Override
    public void drawShape(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        drawContent(canvas, false, null);
    }

    @Override
    public void draw(Canvas c) {
        drawSelected(c);
    }

    /**
     * Draws the image with its selection frame and handles.
     */
    public void drawSelected(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(themeColor);
        frame.setStrokeWidth(AnnotationManager.getInstance().getLineWidth() * 2);
        drawContent(canvas, true, frame);
        drawHandles(canvas);
    }

    /**
     * Draws the image file into the box, turned about the centre, with a frame around it when
     * selected. An image not yet on this device is asked of the page.
     */
    protected void drawContent(Canvas canvas, boolean selected, Paint paint) {
        if (canvas == null) {
            return;
        }
        if (!isValidPath(imagePath)) {
            if (getHandler() != null) {
                getHandler().requestImage(requestId);
            } else if (getParent() != null && getParent().getHandler() != null) {
                getParent().getHandler().requestImage(requestId);
            }
        }
        PointF center = getCenter();
        canvas.save();
        canvas.translate(center.x, center.y);
        canvas.rotate(rotation);
        RectF dst = new RectF(left - center.x, top - center.y, left - center.x + width, top - center.y + height);
        Bitmap image = loadBitmap();
        if (image != null) {
            canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), dst, bitmapPaint);
        }
        if (selected && paint != null) {
            canvas.drawRect(dst, paint);
        }
        canvas.restore();
    }

    protected Bitmap loadBitmap() {
        if ((bitmap == null || bitmap.isRecycled()) && isValidPath(imagePath)) {
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (OutOfMemoryError e) {
                Log.e("ImageElement", "decode {}", imagePath, e);
            }
        }
        return bitmap;
    }

    /**
     * An element from the server names its image; it is complete once the page has fetched that
     * image to a local file.
     */
    @Override
    public void notifyWhenComplete(final ResultCallback<Void> callback) {
        if (isValidPath(imagePath) || TextUtils.isEmpty(imageName) || getHandler() == null) {
            callback.onCompleted(null);
            return;
        }
        getHandler().fetchResourcePath(getUniqueId(), imageName, new ResultCallback<String>() {
            @Override
            public void onCompleted(String path) {
                setImagePath(path);
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void copyFrom(SvgElement src) {
        super.copyFrom(src);
        ImageElement e = (ImageElement) src;
        left = e.left;
        top = e.top;
        width = e.width;
        height = e.height;
        rawLeft = e.rawLeft;
        rawTop = e.rawTop;
        rawWidth = e.rawWidth;
        rawHeight = e.rawHeight;
        absLeft = e.absLeft;
        absTop = e.absTop;
        absWidth = e.absWidth;
        absHeight = e.absHeight;
        useRawBounds = e.useRawBounds;
        useAbsolute = e.useAbsolute;
        rotation = e.rotation;
        if (!TextUtils.equals(imagePath, e.imagePath)) {
            bitmap = null;
        }
        imagePath = e.imagePath;
        imageName = e.imageName;
        mimeType = e.mimeType;
        delegate = e.delegate;
        drawingSelected = e.drawingSelected;
        unitSize = e.unitSize;
        showBorder = e.showBorder;
        requestId = e.requestId;
        signType = e.signType;
        path = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ImageElement copy = (ImageElement) super.clone();
        copy.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        copy.imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        return copy;
    }

    /**
     * This image as a picture annotation (type 30).
     */
    public ImageElement toImageElement() {
        signType = 30;
        return this;
    }

    public ImageElement toSignatureElement() {
        signType = 60;
        return this;
    }

    public ImageElement toInitialsElement() {
        signType = 70;
        return this;
    }

    /**
     * This image as a check box field (type 100); "sign-checkbox-value" 1 means checked.
     */
    public ImageElement toMarkElement() {
        SignAnnotation mark = new SignAnnotation();
        mark.copyFrom(this);
        mark.signType = 100;
        mark.setChecked(attributes != null && "1".equals(attributes.get("sign-checkbox-value")));
        return mark;
    }

    @Override
    public String getTextContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "<image x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\"",
                Math.round(left), Math.round(top), Math.round(width), Math.round(height)));
        if (!TextUtils.isEmpty(imageName)) {
            sb.append(" xlink:href=\"").append(imageName).append('"');
        }
        if (rotation != 0) {
            PointF center = getCenter();
            sb.append(String.format(Locale.US, " transform=\"rotate(%d %d %d)\"", Math.round(rotation),
                    Math.round(center.x), Math.round(center.y)));
        }
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                sb.append(' ').append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
            }
        }
        sb.append("/>");
        return sb.toString();
    }
}
