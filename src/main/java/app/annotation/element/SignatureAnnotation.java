/*
 * Draws a signature image, decoded from a file path on every draw, into the element's rectangle on
 * a canvas that is translated to the element's origin and rotated about it. When the path is
 * missing or invalid it asks the element's own handler, or else the parent's handler, for the
 * image of requestId, and draws nothing on that pass if the path is still invalid. Selection and
 * border outlines are drawn before the bitmap. In manager mode 4 they are widened and a grid of
 * points is added. Handles are shown as a delete icon and are not drawn in mode 3.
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

import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.List;

public class SignatureAnnotation extends ImageElement {
    /**
     * Created once by getSelectionPaint and then reused; its stroke width follows the manager's
     * display density.
     */
    private Paint selectionPaint;

    /**
     * When true, drawContent outlines the element with the selection paint, whatever isSelected
     * argument it receives.
     */
    protected boolean selected = false;

    private Paint getSelectionPaint() {
        if (selectionPaint == null) {
            selectionPaint = new Paint();
            selectionPaint.setAntiAlias(true);
            selectionPaint.setAlpha(0);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(AnnotationManager.getInstance().getDensity() * 1.0f);
            selectionPaint.setColor(Color.parseColor("#40AD75"));
        }
        return selectionPaint;
    }

    private Paint createGridPaint(float strokeWidth) {
        Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setColor(Color.parseColor("#E1E5EB"));
        gridPaint.setStrokeWidth(strokeWidth * 2.0f);

        return gridPaint;
    }

    private float[] createGridPoints(RectF imageRectF, float strokeWidth) {
        // Example: unitSize 372 gives (int)(744 / 37.2) = 20. A value that truncates to zero is
        // raised to 1 so the division below cannot fail.
        int dashWidth = (int) (unitSize * 2.0f / 37.2f);
        if (dashWidth == 0) {
            dashWidth = 1;
        }
        double dashHeight = imageRectF.bottom - imageRectF.top;

        // The int cast applies before the division, so height 200 gives (int)136.0 / 20 = 6 rows;
        // the array holds two x,y points per row, 24 floats.
        int lines = (int) (dashHeight * 0.68) / dashWidth;
        float[] array = new float[lines * 2 * 2];
        for (int i = 0; i < lines; i++) {
            // even indices hold x coordinates, odd indices hold y coordinates
            for (int j = 0; j < 4; j++) {
                if (j % 2 == 0) {
                    // j 0 and 2 are the x values: left plus (int)(unitSize * 2 / 37.2), then one
                    // dashWidth further right, so with left 0 and dashWidth 20 they are 20 and 40.
                    array[i * 2 * 2 + j] = j / 2 * dashWidth + imageRectF.left + (int) (unitSize * 2.0f / 37.2f);
                } else {
                    // Rows are dashWidth apart and start 16% of the rect's height below its top:
                    // height 200 puts row 0 at top + 32 and row 1 at top + 52.
                    array[i * 2 * 2 + j] = i * dashWidth + imageRectF.top + (int) ((imageRectF.bottom - imageRectF.top) * 0.32 / 2.0f);
                }
            }
        }

        return array;
    }

    @Override
    public void drawContent(Canvas c, boolean isSelected, Paint p) {
        if (c == null) return;
        if (imagePath == null || !isValidPath(imagePath)) {
            if (getHandler() != null)
                getHandler().requestImage(requestId);
            else if (getParent() != null && getParent().getHandler() != null) {
                getParent().getHandler().requestImage(requestId);
            }
        }

        if (!isValidPath(imagePath) && !isValidPath(imagePath)) return;

        c.save();

        if (imagePath != null) {
            Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
            if (originalImage != null) {
                int imageWidth = originalImage.getWidth();
                int imageHight = originalImage.getHeight();

                Rect src = new Rect(0, 0, imageWidth, imageHight);
                Rect dst;

                // dst is made relative to the origin because the canvas is translated to the
                // origin before drawing. Left 100 with origin x 150 gives dst.left -50, which
                // lands back at 100 when rotation is 0.
                if (useAbsolute)
                    dst = new Rect((int) (absLeft - getOrigin().x),
                            (int) (absTop - getOrigin().y),
                            (int) absWidth + (int) (absLeft - getOrigin().x),
                            (int) absHeight + (int) (absTop - getOrigin().y));
                else
                    dst = new Rect((int) (left - getOrigin().x),
                            (int) (top - getOrigin().y),
                            (int) getWidth() + (int) (left - getOrigin().x),
                            (int) getHeight() + (int) (top - getOrigin().y));

                // Translating before rotating makes the rotation pivot on the element's origin;
                // c.save above and c.restore below undo both.
                c.translate(getOrigin().x, getOrigin().y);
                c.rotate(getRotation());

                // With unitSize 372, dashLength is (int)(10 * 7.27) = 72, so the mode 4 outline
                // reaches 72 px left of the image and 5 px past its other sides.
                int dashLength = (int) (unitSize / 37.2f * 7.27);
                RectF imageRectF = new RectF(dst.left - dashLength, dst.top - 5, dst.right + 5, dst.bottom + 5);
                if (isSelected) {
                    p.setAlpha(0);
                    if (AnnotationManager.getInstance().getMode() == 4) {
                        c.drawRect(imageRectF.left, imageRectF.top, imageRectF.right, imageRectF.bottom, p);
                    } else {
                        c.drawRect(dst.left - 5, dst.top - 5,
                                dst.right + 5, dst.bottom + 5, p);
                    }
                    if (createStrokePaint() != null && showBorder) {
                        if (AnnotationManager.getInstance().getMode() == 4) {
                            c.drawRoundRect(imageRectF, 3, 3, createStrokePaint());
                        } else {
                            c.drawRoundRect(new RectF(dst.left - 5, dst.top - 5,
                                    dst.right + 5, dst.bottom + 5), 3, 3, createStrokePaint());
                        }
                    }
                }

                if (getSelectionPaint() != null && selected) {
                    if (AnnotationManager.getInstance().getMode() == 4) {
                        c.drawRoundRect(imageRectF, 3, 3, getSelectionPaint());
                    } else {
                        RectF selectBorderRectF = new RectF(dst);
                        c.drawRoundRect(selectBorderRectF, 3, 3, getSelectionPaint());
                    }
                }

                if (AnnotationManager.getInstance().getMode() == 4) {
                    float[] points = createGridPoints(imageRectF, AnnotationManager.getInstance().getLineWidth());
                    // Point size follows the outline height: height 200 gives 200 / 50 = 4, which
                    // createGridPaint doubles to a stroke of 8.
                    c.drawPoints(points, createGridPaint(imageRectF.height()/50));
                }

                c.drawBitmap(originalImage, src, dst, imagePaint);

                // The decoded bitmap serves this draw only, so it is recycled right after
                // drawBitmap.
                if (originalImage != null && !originalImage.isRecycled()) {
                    originalImage.recycle();
                }
            }
        }
        c.restore();

    }
    @Override
    protected Paint getFillPaint() {
        return getGrayPaint();
    }
    @Override
    public AnnotationType getType() {
        return AnnotationType.Signature;
    }

    @Override
    protected void drawHandles(Canvas c) {
        //Draw the Handles
        if(AnnotationManager.getInstance().getMode() == 3) return;
        List<PointF> pointFList = getHandles();
        if (pointFList!= null) {
            for(PointF p:pointFList){
                // The icon is decoded from file for each handle and centred on the handle point by
                // subtracting half its width and half its height.
                Bitmap delete = BitmapFactory.decodeFile(AnnotationManager.getInstance().getDeleteIconPath());
                c.drawBitmap(delete, p.x - delete.getWidth() / 2, p.y - delete.getHeight() / 2, new Paint());
            }
        }
    }

    @Override
    public int getDefaultSize() {
        return 30;
    }
}
