/*
 * Draws and edits a signature checkbox: an image element showing a checked or unchecked picture,
 * with its behaviour switched by AnnotationManager's global mode. In mode 1, and in mode 3 while
 * unchecked, the element is delegated, so drawing, handles and movement go to the delegate, and
 * onChanged is called when the delegate is missing. Other modes use ImageElement drawing, where
 * drawContent renders the bitmap plus frames and dots when selected. setChecked swaps the picture
 * and the sign-checkbox-value attribute. Moves and resizes are refused when they would leave the
 * manager's bounds rectangle, and resizing keeps the box square.
 */
package app.annotation.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.pageview.drawer.DefaultSize;

import com.belrazo.binder.ui.util.MimeTypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignAnnotation extends ImageElement {
    /**
     * Border paints are created once and cached, so their stroke width reflects the manager's line
     * width at first use only.
     */
    private Paint borderPaint;
    private Paint selectedBorderPaint;
    /**
     * Checkbox state; it changes only through setChecked, which also swaps the image.
     */
    private boolean checked;

    private Paint getSelectedBorderPaint() {
        if (selectedBorderPaint == null) {
            selectedBorderPaint = new Paint();
            selectedBorderPaint.setAntiAlias(true);
            selectedBorderPaint.setStyle(Paint.Style.STROKE);
            selectedBorderPaint.setStrokeWidth(AnnotationManager.getInstance().getLineWidth() * 1.0f);
            selectedBorderPaint.setColor(Color.parseColor("#40AD75"));
        }
        return selectedBorderPaint;
    }

    //设置填充画笔Paint
    Paint createFillPaint() {
        // A new paint is built on every call. Mode 4 uses a fixed colour; other modes use the
        // theme highlight colour when the layer is visible and the layer colour otherwise.
        // FILL_AND_STROKE with stroke width 10 makes each point that drawPoints renders a visible
        // dot.
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (AnnotationManager.getInstance().getMode() == 4) {
            fillPaint.setColor(Color.parseColor("#E1E5EB"));
        } else {
            if (isLayerVisible(getUniqueId())) {
                fillPaint.setColor(AnnotationManager.getInstance().getTheme().getHighlightColor());
            } else {
                fillPaint.setColor(getLayerColor(getUniqueId()));
            }
        }
        fillPaint.setStrokeWidth(10.0F);
        return fillPaint;
    }

    private float[] createDotPoints(RectF rect) {

        // Produces x,y pairs for drawPoints: two columns 15 apart, starting 10 scaled units inside
        // the left edge, with rows every 15 from 10 below the top. For a rect 100 tall, height is
        // 90, so the array holds 24 floats and the loop fills rows 1 to 5.
        int height = (int) (rect.bottom - rect.top - 10);
        float[] pts = new float[(height / 15) * 2 * 2];
        for (int i = 1; i < height / 15; i++
                ) {
            for (int j = 0; j < 4; j++
                    ) {
                if (j % 2 == 0) {
                    pts[i * 2 * 2 + j] = (j / 2) * 15 + rect.left + (int) (AnnotationManager.getInstance().getScale() * 10.0f);
                } else {
                    pts[i * 2 * 2 + j] = i * 15 + rect.top + 10;
                }

            }
        }
        return pts;
    }

    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(Color.parseColor("#1F2126"));
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAlpha(0x26);
            borderPaint.setStrokeWidth(AnnotationManager.getInstance().getLineWidth() * 1.0f);
        }
        return borderPaint;
    }

    private boolean isOwnSignature() {
        // True only in mode 2, when the user mapped to this element's unique id equals the current
        // user; a null user or any other mode gives false.
        if (AnnotationManager.getInstance().getMode() == 2) {
            User2 signUser = AnnotationManager.getInstance().getUser(getUniqueId());
            User2 currentUser = AnnotationManager.getInstance().getCurrentUser();
            if (signUser != null && currentUser != null && signUser.equals(currentUser)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void translateBy(float x, float y) {
        // The prospective rectangle is tested first, and a move that would leave the bounds
        // rectangle is dropped whole, so neither the delegate nor this element moves; with no
        // bounds rectangle every move is accepted.
        RectF rectF = new RectF(left + x, top + y, left + width + x, top + height + y);
        if (AnnotationManager.getInstance().getBoundsRect() != null && !AnnotationManager.getInstance().getBoundsRect().contains(rectF)) {
            return;
        }
        // While delegated, the delegate is shifted by the same amount so the two shapes stay
        // aligned.
        if (isDelegated()) {
            if (delegate != null) {
                delegate.translateBy(x, y);
            }
        }
        super.translateBy(x, y);
    }

    @Override
    public void moveBy(float x, float y, boolean boundsCheck) {
        // With boundsCheck the bounded translateBy is used; without it, the delegate and this
        // element move with no containment test.
        if (boundsCheck) {
            this.translateBy(x, y);
            return;
        }
        if (isDelegated()) {
            if (delegate != null) {
                delegate.translateBy(x, y);
            }
        }
        super.translateBy(x, y);
    }

    @Override
    protected void drawContent(Canvas canvas, boolean selected, Paint paint) {
        if (canvas == null ) {
            return;
        }

        // In mode 2, another user's unchecked box draws nothing at all, not even its frame.
        if (AnnotationManager.getInstance().getMode() == 2) {
            // 不是自己的签名
            if (!isOwnSignature()) {
                // 空框
                if(!isCheckedSign()) {
                    return;
                }
            }
        }

        if (imagePath == null || !isValidPath(imagePath)) {
            // A missing or invalid image asks this element's handler, or failing that the parent's
            // handler, to fetch it by requestId; drawing stops below until a valid path exists.
            if (this.getHandler() != null) {
                this.getHandler().requestImage(requestId);
            } else {
                if (this.getParent() != null && this.getParent().getHandler() != null) {
                    this.getParent().getHandler().requestImage(requestId);
                }
            }
        }

        if (!isValidPath(imagePath) && !isValidPath(imagePath)) {
            return;
        }

        // save and restore bracket the translate and rotate, so later drawing on this canvas is
        // not shifted.
        canvas.save();
        float scaleFactor = AnnotationManager.getInstance().getScale();

        if (imagePath != null) {
            Bitmap curBm = null;
            Rect destRect1 = null;
            // A cached, unrecycled bitmap is reused; otherwise the file is decoded for this draw.
            if (bitmap == null || bitmap.isRecycled()) {
                curBm = BitmapFactory.decodeFile(imagePath);
            } else {
                curBm = bitmap;
            }

            if (curBm != null) {
                Rect src = new Rect(0, 0, curBm.getWidth(), curBm.getHeight());
                // The destination is given relative to the element centre because the canvas is
                // moved to that centre and rotated, so the image turns about its centre.
                if (useRawBounds) {
                    destRect1 = new Rect((int) (rawLeft - getCenter().x), (int) (rawTop - getCenter().y), (int) rawWidth + (int) (rawLeft - getCenter().x), (int) rawHeight + (int) (rawTop - getCenter().y));
                } else {
                    destRect1 = new Rect((int) (left - getCenter().x), (int) (top - getCenter().y), (int) getScaledWidth() + (int) (left - getCenter().x), (int) getScaledHeight() + (int) (top - getCenter().y));
                }
                canvas.translate(getCenter().x, getCenter().y);
                canvas.rotate(getRotation());

                // The selection frame sits delta, five line widths, outside the image on every
                // side.
                float delta = AnnotationManager.getInstance().getLineWidth() * 5.0f;

                if (selected) {
                    int rx1 = destRect1.right;
                    int ry1 = destRect1.bottom;
                    int lx1 = destRect1.left;
                    int ly1 = destRect1.top;

                    canvas.drawRect(lx1 - delta, ly1 - delta, rx1 + delta, ry1 + delta, paint);

                    if(AnnotationManager.getInstance().getMode() == 4) {
                        // Mode 4 uses a wider frame with scale-based margins of 30 left, 25 right
                        // and 8 above and below, and draws the dot grid whenever selected.
                        RectF reviewRect = new RectF(lx1 - 30f * scaleFactor, ly1 - 8f * scaleFactor, rx1 + 25f * scaleFactor, ry1 + 8f * scaleFactor);
                        if (getPaint() != null && drawingSelected) {
                            canvas.drawRoundRect(reviewRect, 9, 9, getPaint());
                            drawDots(canvas, reviewRect);
                        } else if (isCheckedSign()) {
                            canvas.drawRoundRect(reviewRect, 9, 9, getSelectedBorderPaint());
                        }

                        float[] dots = createDotPoints(reviewRect);
                        canvas.drawPoints(dots, createFillPaint());
                    }else{
                        // The frame paint is the element paint while drawSelected runs, the
                        // selected border for the current user's checked box, and the plain border
                        // otherwise.
                        if (getPaint() != null && drawingSelected) {
                            canvas.drawRoundRect(new RectF(lx1 - delta, ly1 - delta, rx1 + delta, ry1 + delta), 9.f, 9.f, getPaint());
                        } else if(isCheckedSign() && isOwnSignature()){
                            canvas.drawRoundRect(new RectF(lx1 - delta, ly1 - delta, rx1 + delta, ry1 + delta), 9.f, 9.f, getSelectedBorderPaint());
                        }else{
                            canvas.drawRoundRect(new RectF(lx1 - delta, ly1 - delta, rx1 + delta, ry1 + delta), 9.f, 9.f, getBorderPaint());
                        }
                    }

                }

                // The bitmap is drawn after the frames, so it covers their inner part.
                canvas.drawBitmap(curBm, src, destRect1, bitmapPaint);
                // A locked element keeps the decoded bitmap as its cache; an unlocked one recycles
                // a freshly decoded bitmap right after drawing and decodes it again on the next
                // draw.
                if (isLocked()) {
                    if (bitmap != curBm) {
                        bitmap = curBm;
                    }
                }
                if (bitmap != curBm && curBm != null && !curBm.isRecycled()) {
                    curBm.recycle();
                }
            }
        }
        canvas.restore();
    }

    @Override
    public List<PointF> getHandles() {
        // A delegated element exposes the delegate's handles, and mode 2 returns none so nothing
        // can be dragged.
        if (isDelegated()) {
            if (delegate != null) {
                return delegate.getHandles();
            }
        }
        List<PointF> nearestPoints = new ArrayList<PointF>();

        // 不允许编辑
        if (AnnotationManager.getInstance().getMode() == 2) {
            return nearestPoints;
        }

        // The single handle sits 30 scaled units right of the top-right corner; onTouchMove drags
        // it.
        nearestPoints.add(new PointF(left + width + 30 * AnnotationManager.getInstance().getScale(), top));
        return nearestPoints;

    }

    @Override
    protected Paint getFillPaint() {
        // Created once and reused across calls.
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.WHITE);
        }

        if (isLayerVisible(getUniqueId()) && !isChecked()) {
            fillPaint.setColor(Color.WHITE);
        } else {
            fillPaint.setColor(Color.parseColor("#ffffff"));
        }

        return fillPaint;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.Sign;
    }

    @Override
    protected Paint getPaint() {
        return super.getPaint();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    // the dragging operation on nearestPoint
    @Override
    public void onTouchMove(float x, float y) {
        // Dragging the top-right handle: moving up grows the height, with left and the bottom edge
        // fixed.
        float oldTop = top;
        float bottom = top + rawHeight;
        float newWidth = rawWidth - nearestPoint.x + x;
        // Example: rawHeight 80 and a drag from y 100 to 130 gives newHeight 50.
        float newHeight = rawHeight + nearestPoint.y - y;

        // Both sides are clamped to DefaultSize.height times the scale; when the height clamps,
        // top is recomputed so the bottom stays put.
        float minWidth = DefaultSize.height * AnnotationManager.getInstance().getScale();
        float minHeight = DefaultSize.height * AnnotationManager.getInstance().getScale();

        if (newWidth < minWidth) {
            newWidth = minWidth;
            nearestPoint.x = left + newWidth;
        } else {
            nearestPoint.x = x;
        }

        if (newHeight < minHeight) {
            top = bottom - minHeight;
            nearestPoint.y = top;
            newHeight = minHeight;
        } else {
            top = y;
            nearestPoint.y = y;
        }

        // the element is kept square, sized by its height
        RectF result = new RectF(left, top, left + newHeight, top + newHeight);
        // A square that would leave the bounds rectangle restores the handle and top and keeps the
        // old size.
        if (AnnotationManager.getInstance().getBoundsRect() != null
                && !AnnotationManager.getInstance().getBoundsRect().contains(result)) {
            nearestPoint.x = left + rawWidth;
            top = oldTop;
            nearestPoint.y = oldTop;
            return;
        }

        // All four size fields take newHeight, so the final size follows vertical movement.
        rawWidth = newHeight;
        rawHeight = newHeight;
        width = newHeight;
        height = newHeight;

        // The handle's x is re-anchored to the right edge of the new square.
        nearestPoint.x = left + newHeight;

        updatePath();

        // While delegated, the delegate receives the same geometry and rebuilds its own path.
        if (isDelegated()) {
            if (delegate != null) {
                delegate.setLeft(left);
                delegate.setTop(top);
                delegate.setWidth(width);
                delegate.setHeight(height);
                // re-generate path
                delegate.updatePath();
            }
        }
    }

    protected void drawDots(Canvas canvas, RectF destRect2) {
        // Skipped in mode 3. For each handle it decodes the delegate icon file and draws it
        // centred on the rect's top-right corner.
        if (AnnotationManager.getInstance().getMode() == 3) {
            return;
        }
        List<PointF> arr = getHandles();
        if (arr != null) {
            for (PointF pt : arr
                    ) {

                Bitmap deleteBm = BitmapFactory.decodeFile(AnnotationManager.getInstance().getDelegateIconPath());
                float x = (destRect2.right - deleteBm.getWidth() / 2);
                float y = (destRect2.top - deleteBm.getHeight() / 2);
                canvas.drawBitmap(deleteBm, x, y, new Paint());
            }
        }
    }

    public boolean isCheckedSign() {
        return this.checked;
    }

    @Override
    public void copyFrom(SvgElement src) {
        // The checked state is copied through setChecked, so the image path, mime type and
        // attribute follow it.
        super.copyFrom(src);

        if (src instanceof SignAnnotation) {
            setChecked(((SignAnnotation) src).checked);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // The image is swapped between setLocked(false) and setLocked(true), leaving the element
        // locked, which makes drawContent cache the decoded bitmap.
        setLocked(false);
        String img;
        if (checked) {
            img = AnnotationManager.getInstance().getCheckedImagePath();
        } else {
            img = AnnotationManager.getInstance().getUncheckedImagePath();
        }

        setImagePath(img);
        setMimeType(MimeTypeUtils.getMimeType(img));
        setLocked(true);

        // The attribute map is created when absent, and the value is written as 1 or 0.
        if(attributes == null){
            attributes = new HashMap<>();
        }

        attributes.put("sign-checkbox-value",checked?"1":"0");
    }

    @Override
    public void drawShape(Canvas canvas) {
        // In non-delegated modes, modes 2 and 4 always draw in selected style with drawingSelected
        // cleared, so drawContent uses border paints rather than the element paint. Delegated
        // modes call onChanged when the delegate is null and then draw the delegate.
        if (AnnotationManager.getInstance().getMode() != 1
                && (AnnotationManager.getInstance().getMode() != 3 || isCheckedSign())) {
            if (AnnotationManager.getInstance().getMode() != 2 && AnnotationManager.getInstance().getMode() != 4) {
                super.drawShape(canvas);
            } else {
                drawingSelected = false;
                super.drawSelected(canvas);
            }
        } else {
            if (delegate == null) {
                onChanged();
            }
            this.delegate.drawShape(canvas);
        }
    }

    protected boolean isDelegated() {
        // Exactly the opposite of the condition tested in drawShape and drawSelected: mode 1, or
        // mode 3 while unchecked.
        return AnnotationManager.getInstance().getMode() == 1 || (AnnotationManager.getInstance().getMode() == 3 && !isCheckedSign());
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // drawingSelected is set before branching so drawContent frames with the element paint;
        // delegated elements fall back to drawShape, which draws the delegate.
        drawingSelected = true;
        if (AnnotationManager.getInstance().getMode() != 1
                && (AnnotationManager.getInstance().getMode() != 3 || isCheckedSign())) {
            super.drawSelected(canvas);
        } else {
            drawShape(canvas);
        }
    }

    @Override
    public int getDefaultSize() {
        return 100;
    }
}
