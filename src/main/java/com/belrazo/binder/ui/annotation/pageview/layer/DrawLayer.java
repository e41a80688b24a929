/*
 * An overlay view that holds one active annotation tool, a Drawer, at a time. It routes touches,
 * double taps, key presses, pinches and scrolls to that tool and redraws only the area the tool
 * reports where it can. applyShapeDrawTool builds tools through DrawerFactory and seeds each with
 * the stroke, fill, font size, callbacks, PageControl and bounds stored here. The setters store a
 * value and also forward it to the live tool, so settings carry over when the tool changes.
 * Changes flow out through PageControl, and elements with non-zero bounds are also saved through
 * AnnotationManager. As a MatrixListener, the layer maps its page size through the background
 * matrix so the tool's bounds follow zoom and pan.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.annotation.element.DelegateAnnotation;
import app.annotation.element.SvgElement;
import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.listener.AnnotationListener;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.drawer.AudioBubbleDrawer;
import com.belrazo.binder.ui.annotation.pageview.drawer.BitmapDrawer;
import com.belrazo.binder.ui.annotation.pageview.drawer.DefaultSize;
import com.belrazo.binder.ui.annotation.pageview.drawer.Drawer;
import com.belrazo.binder.ui.annotation.pageview.drawer.DrawerFactory;
import com.belrazo.binder.ui.annotation.pageview.drawer.SelectDrawer;
import com.belrazo.binder.ui.annotation.pageview.drawer.TouchResult;
import com.belrazo.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawLayer extends View implements GestureHandler, AnnotationListener, GestureHandler.MatrixListener, LayerListener {

    /**
     * Page size from setViewSize; applyMatrix maps the rect (0, 0, width, height) to get
     * boundsRect.
     */
    private float width;
    private float height;
    /**
     * Null after AnnotationType.None is chosen, and before any tool is set.
     */
    private Drawer currentTool;
    /**
     * Page rect in view coordinates. It is rewritten in place on each matrix change and given to
     * each new tool.
     */
    private RectF boundsRect;
    private DrawCallback drawCallback;
    private SelectCallback selectCallback;
    private MovableCallback movableCallback;
    /**
     * Stored style values that each new tool starts with. Stroke begins as blue at width 3, fill
     * begins as null and font size as 0.
     */
    private Integer strokeColor;
    private float strokeWidth;
    private Integer fillColor;
    private float fontSize;
    /**
     * Last tool type other than None; selectElements switches to a Select tool without changing
     * this value.
     */
    private AnnotationType shapeDrawTool;
    private PageControl pageControl;
    private StringBuilder textBuffer;

    public DrawLayer(Context context) {
        super(context);
        strokeColor = Color.BLUE;
        strokeWidth = 3;
        boundsRect = new RectF();
        textBuffer = new StringBuilder();
    }

    /**
     * Loads a restored element into the current tool and reports the selection. The first
     * onDrawingChanged marks the page changed even if notifySelectionChanged later finds empty
     * bounds.
     */
    private void addElement(SvgElement element) {
        pageControl.onDrawingChanged();
        currentTool.reset();
        currentTool.setElement(element);
        invalidate();
        notifySelectionChanged();
    }

    /**
     * A Select drawer created here gets only this layer as its page listener, not the callbacks,
     * colors or PageControl that applyShapeDrawTool sets.
     */
    private void selectElements(List<SvgElement> elements) {
        pageControl.onDrawingChanged();
        if (!(currentTool instanceof SelectDrawer)) { // current tool is not select drawer, need to load select drawer
            currentTool = DrawerFactory.create(AnnotationType.Select);
            currentTool.setPageListener(this);
        }
        currentTool.reset();
        ((SelectDrawer) currentTool).setElements(elements);
        invalidate();
        notifySelectionChanged();
    }

    /**
     * A single element is reported only when its bounds are not all zero, so an element that has
     * not been sized yet is neither saved nor reported. A reported element is saved through
     * AnnotationManager before the page is told. With no single element, a Select tool reports its
     * combined bounds with handChanged set to true.
     */
    private void notifySelectionChanged() {
        if (pageControl != null && currentTool != null) {
            if (currentTool.getCurrentSvgElement() != null) {
                RectF rectBounds = currentTool.getCurrentSvgElement().getBounds();
                if (rectBounds.left != 0 || rectBounds.top != 0 || rectBounds.right != 0 || rectBounds.bottom != 0) {
                    AnnotationManager.getInstance().saveElement(currentTool.getCurrentSvgElement());
                    pageControl.onDrawingChanged();
                    pageControl.onSelectionChanged(currentTool.getCurrentSvgElement().getBounds(), currentTool.getCurrentSvgElement().getType(), false);
                }

            } else if (currentTool instanceof SelectDrawer) {
                pageControl.onSelectionChanged(((SelectDrawer) currentTool).getSelectionBounds(), AnnotationType.Select, true);
            }

        }
    }

    /**
     * The tool then works on copies rather than on the objects passed in by the history event.
     */
    private List<SvgElement> copyElements(List<SvgElement> elements) {
        List<SvgElement> elementList = new ArrayList<SvgElement>(elements.size());
        for (SvgElement element : elements) {
            elementList.add(element.copy());
        }

        return elementList;
    }

    /**
     * Works only while the Select tool is active. Otherwise the list is dropped with a warning,
     * and neither visibility nor selection reporting changes.
     */
    public void setMultipleSelection(List<SvgElement> svgElements) {
        if (currentTool instanceof SelectDrawer) {
            setVisibility(View.VISIBLE);
            ((SelectDrawer) currentTool).setElements(svgElements);
            invalidate();
        } else {
            Log.w("DrawLayer", "The multiple selection can only apply to Select tool");
        }

    }

    /**
     * Returns true only when the tool reports the event handled. A change reaches PageControl only
     * when there is an element or a non-empty Select list, PageControl is set, and the tool is
     * editable. A selection result updates the selection bounds, while any other change only marks
     * the drawing changed.
     */
    public boolean handleTouch(MotionEvent event) {
        if (currentTool != null) {
            TouchResult result = currentTool.onTouchEvent(event);
            if (result != null && result.changed) {
                if ((currentTool.getCurrentSvgElement() != null || (currentTool instanceof SelectDrawer && ((SelectDrawer) currentTool).getElements() != null && ((SelectDrawer) currentTool).getElements().size() > 0))
                        && pageControl != null && currentTool.isEditable()) {
                    if (result.selected) {
                        notifySelectionChanged();
                    } else {
                        pageControl.onDrawingChanged();
                    }
                }
                if (result.dirtyRect != null) {
                    invalidate(result.dirtyRect);
                } else {
                    invalidate();
                }
            }
            if (result != null && result.handled) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the bubble icon as a PNG into the cache directory, named with the current time in
     * milliseconds, then passes that path and the icon's pixel size to the current tool.
     */
    public void addAudioBubble(BubbleTagData tagData) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), tagData.iconRes);
        String thumbPath = getContext().getCacheDir() + "/audio_bubble_" + System.currentTimeMillis() + ".png";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(thumbPath);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("Bitmap compress failed");
            }
        } catch (Exception e) {
            // A failed write is logged, and the path is not handed on.
            Log.e("DrawLayer", "Error when save picture.", e);
            e.printStackTrace();
            bitmap.recycle();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }


        // Precondition: the active tool must be an AudioBubbleDrawer for this cast to succeed.
        if (currentTool != null) {
            ((AudioBubbleDrawer) currentTool).updateBubble2(tagData, thumbPath, bitmap.getWidth(), bitmap.getHeight());
        }

        // The bitmap is recycled only after its width and height have been read for the tool.
        bitmap.recycle();
        invalidate();
    }

    /**
     * Ends the current edit but keeps the same tool selected.
     */
    public void finishDrawing() {
        if (currentTool != null) {
            currentTool.reset();
        }
        // The edit ends here, and with it a text's style popup.
        if (pageControl != null) {
            pageControl.onViewReady();
        }
        invalidate();
    }

    /**
     * Builds a new tool for the type and applies every stored setting to it, so color, width, fill
     * and font size carry across tool switches. None clears the tool and returns early, leaving
     * shapeDrawTool at its previous value.
     */
    public void applyShapeDrawTool(AnnotationType shapeDrawStyle, boolean isDoubleTapTriggered) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "], isDoubleTapTriggered = [" + isDoubleTapTriggered + "]");
        if (shapeDrawStyle == AnnotationType.None) {
            currentTool = null;
            return;
        }

        shapeDrawTool = shapeDrawStyle;

        currentTool = DrawerFactory.create(shapeDrawStyle);
        currentTool.setDrawCallback(drawCallback);

        currentTool.setSelectCallback(selectCallback);
        currentTool.setMovableCallback(movableCallback);

        currentTool.setStrokeColor(strokeColor);
        currentTool.setStrokeWidth(strokeWidth);
        currentTool.setFillColor(fillColor);
        currentTool.setPageControl(pageControl);
        currentTool.setFontSize(fontSize);
        currentTool.setPageListener(this);
        if (boundsRect != null) {
            currentTool.setBounds(boundsRect);
        }
        if (currentTool.isChanged() && pageControl != null) {
            pageControl.applyStrokeStyle(strokeColor, strokeWidth);
        }
        // Choosing Image by any means other than a double tap opens the picker, which needs
        // pageControl to be set.
        if (!isDoubleTapTriggered) {
            if (shapeDrawTool == AnnotationType.Image) {
                pageControl.showImagePicker();
            }
        }
    }

    @Override
    public boolean onKeyPressed(int keyCode) {
        if (currentTool != null && currentTool.hasElement()) {
            // Key presses rotate the current element; only that element's hit rect is redrawn.
            boolean result = currentTool.rotate(keyCode);
            if (result) {
                invalidate(currentTool.getCurrentSvgElement().getHitRect());
            }

            return result;
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        boolean result = false;
        if (currentTool != null && currentTool.hasElement()) {

            // Consumes the double tap only when it lands inside the current element; a tap beside
            // a selected shape returns false.
            result = currentTool.isPointInside(x, y);
            if (result) {
                invalidate(currentTool.getCurrentSvgElement().getHitRect());
            }
        }

        return result;
    }

    public void clear() {
        if (currentTool != null) {
            currentTool.clear();
            textBuffer.setLength(0);
            invalidate();
        }
    }

    /**
     * Only type 2 is acted on, and a copy of the element becomes the tool's element. Types 0 and 1
     * are logged as unsupported, and other values are ignored.
     */
    @Override
    public void onElementAction(int type, SvgElement element) {

        switch (type) {
            case 0:
            case 1: {
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            }

            case 2: {
                addElement(element.copy());
                break;
            }
        }
    }

    @Override
    public boolean scaleTo2(float scale, float focusX, float focusY, float deltaFactor) {
        boolean result = false;
        if (currentTool != null && currentTool.hasElement()) {
            result = currentTool.scale(scale, focusX, focusY, deltaFactor);
            if (result && currentTool.getCurrentSvgElement() != null) {
                invalidate(currentTool.getCurrentSvgElement().getHitRect());
            }
        }

        return result;
    }

    public SvgElement getCurrentSvgElement() {
        if (currentTool != null) {
            return currentTool.getCurrentSvgElement();
        }

        return null;
    }

    public List<SvgElement> getCurrentSvgElements() {
        if (currentTool instanceof SelectDrawer) {
            return ((SelectDrawer) currentTool).getElements();
        }

        return null;
    }

    public AnnotationType getShapeDrawTool() {
        return shapeDrawTool;
    }

    /**
     * Same dispatch as onElementAction but for lists: type 2 selects copies through the Select
     * tool.
     */
    @Override
    public void onListAction(int type, List<SvgElement> elements) {
        switch (type) {
            case 0:
            case 1: {
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            }

            case 2: {
                selectElements(copyElements(elements));
                break;
            }
        }
    }

    /**
     * Same handling as onElementAction.
     */
    @Override
    public void onElementEvent(int i, SvgElement svgElement) {
        switch (i) {
            case 0:
            case 1: {
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            }

            case 2: {
                addElement(svgElement.copy());
                break;
            }
        }
    }

    /**
     * Any point counts while the layer is visible; the position is not checked.
     */
    @Override
    public boolean isTouchable(float x, float y) {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Same handling as onListAction.
     */
    @Override
    public void onListEvent(int i, List<SvgElement> list) {
        switch (i) {
            case 0:
            case 1: {
                Log.e("DrawLayer", "undo: Unsupported type ADD or REMOVE");
                break;
            }

            case 2: {
                selectElements(copyElements(list));
                break;
            }
        }
    }

    @Override
    public void onTouchEnd() {
        if (currentTool != null && currentTool.hasElement()) {
            if (currentTool.getCurrentSvgElement() != null) {
                notifySelectionChanged();
            }

        }
    }

    /**
     * Only stores the size; boundsRect changes on the next applyMatrix.
     */
    @Override
    public void setViewSize(float widthPx, float heightPx) {
        width = widthPx;
        height = heightPx;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentTool != null) {
            currentTool.draw(canvas);
        }
    }

    public boolean isToolActive() {
        if (currentTool != null) {
            return currentTool.hasElement();
        }

        return false;
    }

    @Override
    public void onDrawStart() {
        if (currentTool != null && currentTool.hasElement()) {
            if (currentTool.getCurrentSvgElement() != null) {
                pageControl.onDrawingChanged();
            }
        }
    }

    @Override
    public void applyMatrix(Matrix matrix) {
        // For example, a 612 by 792 page under scale 2 and translation (10, 20) maps to bounds
        // (10, 20, 1234, 1604).
        matrix.mapRect(boundsRect, new RectF(0, 0, width, height));

        // Sync bounds in real time
        if (currentTool != null) {
            currentTool.setBounds(boundsRect);
        }
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        if (currentTool != null && currentTool.hasElement()) {
            boolean result = currentTool.scrollBy(distanceX, distanceY);
            if (result) {
                // A non-Select tool redraws only its element's hit rect, while a Select move
                // requests no redraw here.
                if (!(currentTool instanceof SelectDrawer)) {
                    invalidate(currentTool.getCurrentSvgElement().getHitRect());
                }
            }

            return result;
        }

        return false;
    }

    /**
     * Like the other setters, this stores the value for future tools and forwards it to the
     * current tool.
     */
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
        if (currentTool != null) {
            currentTool.setDrawCallback(drawCallback);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
        if (currentTool != null) {
            currentTool.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float statusBgRadius) {
        this.fontSize = statusBgRadius;
        if (currentTool != null) {
            currentTool.setFontSize(statusBgRadius);
        }
    }

    public void setMovableCallback(MovableCallback movableCallback) {
        this.movableCallback = movableCallback;
        if (currentTool != null) {
            currentTool.setMovableCallback(movableCallback);
        }
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        if (currentTool != null) {
            currentTool.setPageControl(pageControl);
        }
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
        if (currentTool != null) {
            currentTool.setSelectCallback(selectCallback);
        }
    }

    public void setShapeDrawTool(AnnotationType shapeDrawStyle) {
        Log.d("DrawLayer", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        applyShapeDrawTool(shapeDrawStyle, false);
    }

    @Override
    public void setStrokeColor(Integer color) {
        this.strokeColor = color;
        if (currentTool != null) {
            currentTool.setStrokeColor(color);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        if (currentTool != null) {
            currentTool.setStrokeWidth(strokeWidth);
        }
    }

    public void setTextTagData(TextTagData data) {
        if (currentTool != null) {
            currentTool.setTextTagData(data);
        }

        // When the stored tool type is Text, the data is also written into the current element,
        // which must then be a DelegateAnnotation.
        if (currentTool != null && currentTool.getCurrentSvgElement() != null) {
            if (shapeDrawTool == AnnotationType.Text) {
                ((DelegateAnnotation) currentTool.getCurrentSvgElement()).setTextTagData(data);
            }
        }

    }

    public void addImage2(String imagePath) {
        Log.d("DrawLayer", "addImage() called with: path = [" + imagePath + "]");
        // For Sign, the path goes to the tool as a DefaultSize without a selection report. For any
        // other type, the tool must be a BitmapDrawer; it loads the image and the selection is
        // reported.
        if (shapeDrawTool == AnnotationType.Sign) {
            ((DefaultSize) currentTool).setImagePath(imagePath);
            invalidate();
        } else {
            ((BitmapDrawer) currentTool).loadImage(imagePath);
            invalidate();
            notifySelectionChanged();
        }
    }

    /**
     * Switches to the Sign tool with no picker, uses type as the pointer index, and stores font
     * size 12, which later tools inherit too.
     */
    public void startSignature(int type, int left, int top, int right, int bottom) {
        setShapeDrawTool(AnnotationType.Sign);
        currentTool.setPointerIndex(type);
        currentTool.setDrawCallback(drawCallback);
        setFontSize(12);
        // All four branches pass the same padding, so the type only changes the pointer index
        // here.
        if (type == 100) {
            currentTool.setPadding(left, top, right, bottom);
        } else if (type == 60) {
            currentTool.setPadding(left, top, right, bottom);
        } else if (type == 70) {
            currentTool.setPadding(left, top, right, bottom);
        } else {
            currentTool.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Makes the layer visible, lets sign-type elements run onChanged, then loads the element into
     * the tool. PageControl learns of the edit before the selection report. svgElement must be
     * non-null because the final invalidate reads its hit rect.
     */
    public void editElement(SvgElement svgElement) {
        Log.d("DrawLayer", "editSelectedElement() called with: svgElement = [" + svgElement + "]");
        this.setVisibility(View.VISIBLE);
        if (svgElement != null && SignTypeUtils.isSignType(svgElement.getDefaultSize())) {
            svgElement.onChanged();
        }
        if (currentTool != null) {
            currentTool.setElement(svgElement);
        }
        if (pageControl != null) {
            pageControl.onElementEdited(svgElement);
            notifySelectionChanged();
        }
        invalidate(svgElement.getHitRect());
    }
}
