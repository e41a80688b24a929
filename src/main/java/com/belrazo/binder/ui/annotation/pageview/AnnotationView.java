/*
 * Hosts one document page as stacked child views: a background bitmap layer, an SVG layer holding
 * the stored elements, a draw layer for the element being edited, an overlay layer for dragged
 * delegates, a comment layer, and four edge masks added last so they sit on top. The background
 * layer reports each matrix change to the other layers and to this view; applyMatrix keeps that
 * matrix and its inverse for point mapping and resizes the masks around the shown page. To edit an
 * element, it is hidden in the SVG layer and handed to the draw layer; finishDraw or commitCurrent
 * later runs it through unapplyMatrix2 and saves it back, then clears the draw layer. Behaviour
 * branches on the mode held by the AnnotationManager singleton, and edit history lives in the
 * ElementChangeManager singleton, which every page shares. Every background bitmap is tracked by a
 * soft reference and recycled when the view is detached.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.common.pages.snapshot.SnapshotPageView;
import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.CommentView;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.GestureHandler;
import com.belrazo.binder.ui.annotation.pageview.layer.OverlayView;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.drawer.DefaultSize;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeManager;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;
import com.belrazo.binder.ui.annotation.pageview.listener.AnnotationListener;
import com.belrazo.util.Log;

import app.annotation.element.AudioBubbleElement;
import app.annotation.element.DateStampElement;
import app.annotation.element.DelegateAnnotation;
import app.annotation.element.ImageElement;
import app.annotation.element.SignAnnotation;
import app.annotation.element.SignatureAnnotation;
import app.annotation.element.SvgElement;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the callback interfaces of its own layers, so the draw, SVG and overlay layers report
 * selections, moves and finished drawings back here, where they are routed between layers.
 */
public class AnnotationView extends BaseAnnotationView
        implements com.belrazo.binder.common.page.PageView, AnnotationListener, DrawCallback, SelectCallback,
        MovableCallback, GestureHandler.MatrixListener, SnapshotPageView {
    /**
     * Set only by selectElement while the mode is 2; getCurrentElementId falls back to it when the
     * draw layer holds nothing, so a selection survives the draw layer being cleared.
     */
    private String selectedId;
    private BackgroundLayer backgroundView;
    private SvgLayer elementView;
    private DrawLayer drawView;
    private OverlayView overlayView;
    private CommentView commentView;
    private PageControl pageControl;
    /**
     * The page size as given to setPageSize; it stays unrotated.
     */
    private float pageWidth;
    private float pageHeight;
    /**
     * The page size as laid out, which is pageWidth/pageHeight swapped when showBackground2 gets a
     * rotation that is an odd multiple of 90 degrees; every layer's setViewSize gets these values.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Cover the parts of this view outside the shown page; applyMatrix sets their widths and
     * heights.
     */
    private View leftMask;
    private View topMask;
    private View rightMask;
    private View bottomMask;
    /**
     * Last matrix from the background layer, null until the first applyMatrix call;
     * getBitmapSizeForPDFRender reads it without a null check.
     */
    private Matrix displayMatrix;
    /**
     * True from a second pointer's down event until the next ACTION_DOWN; while it is true, events
     * are kept from the draw layer.
     */
    private boolean touching = false;
    /**
     * Filled in initLayers with keys 1 (SVG layer), 2 (draw layer) and 3 (overlay).
     */
    private Map<Integer, LayerListener> layersByType = new HashMap<>();
    /**
     * Inverse of displayMatrix, recomputed in applyMatrix; it starts as identity, so mapping
     * through it before the first matrix arrives leaves points unchanged.
     */
    private Matrix inverseMatrix = new Matrix();
    /**
     * When set, moveSelection passes each touched point to it in page coordinates.
     */
    private EraseCallback eraseCallback = null;
    private MatrixChangedListener matrixChangedListener = null;
    /**
     * Every bitmap handed to the background layer is added here; releaseResources recycles those
     * still reachable.
     */
    private List<SoftReference<Bitmap>> bitmapRefs = new ArrayList<>();

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayers();
    }

    // Power-of-two sample size that keeps the decoded bitmap near reqWidth x reqHeight x 2 pixels.
    private static int calculateInSampleSize2(int width, int height, int reqWidth, int reqHeight) {
        // Worked case: 4000x3000 at 1024x1024. The first loop stops at 2, because 1500/2 is not
        // above 1024. The pixel loop then divides 6,000,000 down to 1,500,000, which fits under
        // the 2,097,152 budget, and raises the size to 8.
        int inSampleSize = 1;
        if (height <= reqHeight && width <= reqWidth) {
            Log.d("AnnotationView", "calculateInSampleSize(), inSampleSize=" + inSampleSize);
            return inSampleSize;
        } else {
            // Doubles the size while both halved sides, divided by it, still exceed the request;
            // this is the usual rule of keeping both sides at or above the target.
            int halfHeight = height / 2;

            int halfWidth;
            for (halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {
            }

            long totalPixels;
            // Keeps doubling until the sampled pixel count fits in twice the requested area; the
            // count is halved per step rather than quartered.
            for (totalPixels = (long) (width * height / inSampleSize); totalPixels > (long) (reqWidth * reqHeight * 2); totalPixels /= 2L) {
                inSampleSize *= 2;
            }

            // When the count ends up at or below 85% of the budget the last doubling is undone; in
            // the example, 1,500,000 is under 1,782,579, so the result is 4, giving a 1000x750
            // decode.
            if ((double) totalPixels <= (double) ((long) (reqWidth * reqHeight * 2)) * 0.85D) {
                inSampleSize /= 2;
            }

            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }

            Log.d("AnnotationView", "calculateInSampleSize(), inSampleSize=" + inSampleSize);
            return inSampleSize;
        }
    }

    /**
     * Called from onDetachedFromWindow before super; clearing the list keeps the soft references
     * from being recycled twice if this runs again.
     */
    private void releaseResources() {
        if (bitmapRefs.size() > 0) {
            Iterator<SoftReference<Bitmap>> iterator = bitmapRefs.iterator();

            while (iterator.hasNext()) {
                SoftReference<Bitmap> bitmapRef = iterator.next();
                if (bitmapRef != null) {
                    Bitmap bitmap = bitmapRef.get();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }

            bitmapRefs.clear();
        }

        if (drawView != null) {
            drawView.clear();
        }

        if (backgroundView != null) {
            backgroundView.release();
        }

    }

    /**
     * Decodes at full size, with no sampling; used only for blurred backgrounds. It returns null
     * when memory runs out, and BitmapFactory also returns null for files it cannot decode.
     */
    private static Bitmap decodeFileSafe(String filePath) {
        Bitmap sampledBitmap = null;

        try {
            sampledBitmap = BitmapFactory.decodeFile(filePath);
        } catch (OutOfMemoryError e) {
            Log.e("AnnotationView", "decodeFile()", e);
        }

        return sampledBitmap;
    }

    /**
     * Two-pass decode: the first pass only reads the bounds, the second decodes with the computed
     * sample size. If the bounds read fails, BitmapFactory sets outWidth to -1, the sample size
     * comes out as 1, and the second pass returns null.
     */
    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight, boolean inMutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize2(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = inMutable;

        Bitmap sampledBitmap = null;

        try {
            sampledBitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Log.e("AnnotationView", "decodeFile()", e);
        }

        return sampledBitmap;
    }

    /**
     * Leaves inJustDecodeBounds set, so the options are good only for reading outWidth and
     * outHeight afterwards.
     */
    private void readBitmapBounds(String filePath, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
    }

    private void onDrawFinished(SvgElement svgElement) {
        Log.d("AnnotationView", "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        this.onDrawFinished(svgElement, null);
    }

    /**
     * Saves one edited element from the draw layer into the SVG layer. Only selectable elements
     * are saved, and the callback goes only to saveSvg, so it is not called for other elements.
     * The draw layer is finished and cleared in every case, and the overlay is refreshed.
     */
    private void onDrawFinished(SvgElement svgElement, ResultCallback<Void> callback) {
        Log.i("AnnotationView", "onDrawFinished() called with: svgElement = {}, callback = {}", svgElement, callback);
        if (this.elementView != null && svgElement != null && svgElement.isSelectable()) {
            // Elements drawn fresh have no id yet; a random UUID is given to them before saving,
            // so the SVG layer can store and later find them by id.
            if (svgElement.getUniqueId() == null) {
                svgElement.setUniqueId(UUID.randomUUID().toString());
            }

            svgElement.setLocked(false);
            this.pageControl.onDrawingChanged();
            this.elementView.unapplyMatrix2(svgElement);
            this.elementView.saveSvg(svgElement, callback);
        }

        if (this.drawView != null) {
            this.drawView.finishDrawing();
            this.drawView.clear();
        }

        if (this.overlayView != null) {
            this.overlayView.update();
        }

    }

    /**
     * Multi-selection version of onDrawFinished. Each selectable element is unlocked and passed
     * through unapplyMatrix2, but the whole list goes to updateElements in one call. No ids are
     * assigned on this path and no callback is taken.
     */
    private void commitElements(List<SvgElement> svgElements) {
        Log.d("AnnotationView", "onDrawFinished() called with: svgElements = [" + svgElements + "]");
        if (this.elementView != null) {
            Iterator<SvgElement> iterator = svgElements.iterator();

            while (iterator.hasNext()) {
                SvgElement svgElement = iterator.next();
                if (svgElement != null && svgElement.isSelectable()) {
                    svgElement.setLocked(false);
                    this.elementView.unapplyMatrix2(svgElement);
                }
            }

            this.elementView.updateElements(svgElements);
            this.pageControl.onDrawingChanged();
        }

        if (this.drawView != null) {
            this.drawView.finishDrawing();
            this.drawView.clear();
        }

        if (this.overlayView != null) {
            this.overlayView.update();
        }

    }

    private void setViewHeight(View view, int height) {
        // A page scrolled past an edge gives a negative distance here, such as a display left of
        // -30; it is clamped so the mask collapses to zero.
        if (height < 0) {
            height = 0;
        }

        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = height;
        view.setLayoutParams(p);
        this.invalidate();
    }

    private void setViewWidth(View view, int width) {
        if (width < 0) {
            width = 0;
        }

        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = width;
        view.setLayoutParams(p);
        this.invalidate();
    }

    /**
     * Null is ignored, because callers pass results of getElementById that may be null. The stored
     * copy is hidden and the same element is handed to the draw layer for editing.
     */
    private void selectElement(SvgElement svgElement) {
        if (svgElement != null) {
            if (AnnotationManager.getInstance().getMode() == 2) {
                this.selectedId = svgElement.getUniqueId();
            }

            // hide the stored element without reporting it as a change
            ElementChangeManager.getInstance().suppressChanges = true;
            this.elementView.hideSvg2(svgElement.getUniqueId(), true);
            // The flag is cleared straight after the hide, before editElement runs.
            ElementChangeManager.getInstance().suppressChanges = false;
            this.drawView.editElement(svgElement);
        }

    }

    @Override
    public void onDrawStart() {
        if (this.drawView != null) {
            this.drawView.invalidate();
        }

    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // getAction is compared without masking out the pointer index, so ACTION_POINTER_DOWN
        // matches a pointer with index 0 and ACTION_POINTER_2_DOWN one with index 1.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            // a further pointer went down: stop feeding the draw layer
            this.touching = true;
        }

        // While annotating, gestures reach the base class and the other layers only if the draw
        // layer's tool is active. Single-pointer events then go to the draw layer, which decides
        // the return value. Multi-touch events are consumed with true.
        if (this.annotating) {
            if (this.drawView.isToolActive()) {
                super.handleTouchEvent(event);
                this.dispatchTouch(event);
            }

            if (!this.touching && this.drawView != null) {
                return this.drawView.handleTouch(event);
            }

            return true;
        } else {
            super.handleTouchEvent(event);
            this.dispatchTouch(event);
            // When not annotating, gestures still run; while preparing or signing, or pressed on a
            // comment's pin, the view keeps the gesture, so the tap reaches onSingleTap or the pin.
            return AnnotationManager.getInstance().getMode() == 1 || AnnotationManager.getInstance().getMode() == 2
                    || this.commentView.findPin(event.getX(), event.getY()) != null;
        }
    }

    /**
     * Preparing: a tap on a field takes it up to be moved or removed. Signing: a tap on a field of
     * mine fills it, as the selection menu's Edit does.
     */
    @Override
    protected boolean onSingleTap(float x, float y) {
        int mode = AnnotationManager.getInstance().getMode();
        // Only mode 1 or 2, with a Sign element under the point, takes the tap; anything else
        // returns false so the tap passes on.
        if ((mode != 1 && mode != 2) || this.elementView.findElementAt(x, y, AnnotationType.Sign) == null) {
            return false;
        }
        // The Sign tool is set first because isHit searches with the draw layer's current tool;
        // that way it finds the same element checked above, commits any earlier edit and selects
        // this one.
        this.startAnnotationWithShapeDrawTool(AnnotationType.Sign);
        this.isHit(x, y);
        if (mode == 2) {
            // In mode 2, redraw then acts on the selected Sign element according to its default
            // size.
            this.redraw();
        }
        return true;
    }

    public void bindDrawElement(String documentId) {
        this.drawView.addImage2(documentId);
    }

    /**
     * Registers this view for draw and select callbacks but not for move callbacks, and leaves
     * annotating unchanged, unlike startAnnotationWithShapeDrawTool.
     */
    public void startDrawing(int type, int left, int top, int width, int height) {
        this.drawView.setVisibility(View.VISIBLE);
        this.drawView.setDrawCallback(this);
        this.drawView.setSelectCallback(this);
        this.drawView.startSignature(type, left, top, width, height);
    }

    public void addSvg2(String elementId, int type, String unescapedSvg) {
        Log.i("AnnotationView", "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}", elementId, type, unescapedSvg);
        // The SVG layer is made visible first, since a blurred background in showBackground2 hides
        // it.
        this.elementView.setVisibility(View.VISIBLE);
        boolean newAdded = this.elementView.addSvgFromTag(elementId, type, unescapedSvg);

        Log.i("AnnotationView", "addSvg: newAdded = {} id = {} svgTag = {}", newAdded, elementId, unescapedSvg);
        // Auto-scroll happens only for an element newly added, of a sign type other than 90, while
        // the mode is 2; scrollToElement also selects it.
        if (newAdded && SignTypeUtils.isSignType(type) && 90 != type && AnnotationManager.getInstance().getMode() == 2) {
            this.scrollToElement(elementId);
        }

    }

    public void removeCurrentElement() {
        // Needs a current element, since getUniqueId is called on it directly. The id is read
        // before finishDraw, because finishDraw saves and clears the draw layer; refreshElement
        // then reloads the stored copy.
        String elementId = this.drawView.getCurrentSvgElement().getUniqueId();
        this.finishDraw();
        this.elementView.refreshElement(elementId);
    }

    /**
     * Clears the SVG layer only; an element open in the draw layer is left in place.
     */
    public void deleteAllElements() {
        Log.d("AnnotationView", "SVG CRUD: deleteAllSvgs() called");
        this.elementView.clearAll();
    }

    public void deleteSelectedElements() {
        SvgElement element = this.drawView.getCurrentSvgElement();
        if (element != null) {
            // An element without an id was never saved, so only the draw layer has to drop it; one
            // with an id is also removed from the SVG layer.
            if (element.getUniqueId() == null) {
                this.drawView.clear();
            } else {
                this.drawView.clear();
                this.elementView.removeSvg2(element.getUniqueId());
            }
        } else if (this.drawView.getShapeDrawTool() == AnnotationType.Select) {
            List<SvgElement> selectedElements = this.drawView.getCurrentSvgElements();
            if (selectedElements != null && selectedElements.size() > 0) {
                List<String> list = new ArrayList<>(selectedElements.size());
                Iterator<SvgElement> iterator = selectedElements.iterator();

                while (iterator.hasNext()) {
                    SvgElement element1 = iterator.next();
                    list.add(element1.getUniqueId());
                }

                this.elementView.removeSvgs(list);
            }
        }

        // Runs after every branch, including when nothing was selected; modes 1 and 4 then refresh
        // the text-editing state from isSelectable.
        this.pageControl.onDrawingChanged();
        this.drawView.finishDrawing();
        if (AnnotationManager.getInstance().getMode() == 1 || AnnotationManager.getInstance().getMode() == 4) {
            this.pageControl.setTextEditing(this.isSelectable());
        }

    }

    public void deleteElement(String elementId) {
        Log.i("AnnotationView", "SVG CRUD: deleteSvg() called with: id = {}", elementId);
        // Removes the element by id; the overlay is refreshed only in mode 4.
        this.elementView.removeSvgInternal(elementId, true);
        if (this.overlayView != null && 4 == AnnotationManager.getInstance().getMode()) {
            this.overlayView.update();
        }

    }

    /**
     * Makes the draw layer visible and then commits whatever it still holds.
     */
    public void showDrawView() {
        this.drawView.setVisibility(View.VISIBLE);
        this.finishDraw();
    }

    /**
     * Like saveCurrent but without a callback: finishDraw commits, then the page control is told
     * of the change and the draw layer is closed.
     */
    public void completeEditing() {
        this.finishDraw();
        this.pageControl.onDrawingChanged();
        this.drawView.finishDrawing();
        if (AnnotationManager.getInstance().getMode() == 1) {
            this.pageControl.setTextEditing(this.isSelectable());
        }

    }

    /**
     * Commits through commitCurrent, so the callback is called even when nothing is being edited.
     * The text-editing state is refreshed in mode 1 only.
     */
    public void saveCurrent(ResultCallback<Void> callback) {
        this.commitCurrent(callback);
        this.pageControl.onDrawingChanged();
        this.drawView.finishDrawing();
        if (AnnotationManager.getInstance().getMode() == 1) {
            this.pageControl.setTextEditing(this.isSelectable());
        }

    }

    /**
     * Both the SVG layer and the shared history get the new id, so later history entries still
     * point at the stored element after its id changes.
     */
    public void updateElementData(String oldElementId, String elementId) {
        this.elementView.removeSvgOnIdChange(oldElementId, elementId);
        ElementChangeManager.getInstance().replaceId(oldElementId, elementId);
    }

    /**
     * Children added later draw on top: background, SVG, draw, overlay, comments, then the masks.
     * The draw and overlay layers start GONE and are shown only when editing or moving starts.
     */
    protected void initLayers() {
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(this.backgroundView = new BackgroundLayer(this.getContext()), layoutParams1);
        this.addView(this.elementView = new SvgLayer(this.getContext()), layoutParams1);
        this.drawView = new DrawLayer(this.getContext());
        this.drawView.setVisibility(View.GONE);
        this.addView(this.drawView, layoutParams1);
        this.overlayView = new OverlayView(this.getContext());
        this.overlayView.setVisibility(View.GONE);
        this.addView(this.overlayView, layoutParams1);
        this.commentView = new CommentView(this.getContext());
        this.addView(this.commentView, layoutParams1);
        // mask views around the page area, sized in applyMatrix()
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        // The left and right masks fill the full height at zero width; the top and bottom masks
        // fill the full width at zero height.
        layoutParams2.gravity = Gravity.LEFT;
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams3.gravity = Gravity.RIGHT;
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams4.gravity = Gravity.TOP;
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams5.gravity = Gravity.BOTTOM;
        this.addView(this.leftMask = new View(this.getContext()), layoutParams2);
        this.addView(this.rightMask = new View(this.getContext()), layoutParams3);
        this.addView(this.topMask = new View(this.getContext()), layoutParams4);
        this.addView(this.bottomMask = new View(this.getContext()), layoutParams5);
        // Each layer is registered as a matrix listener of the background layer, and this view is
        // registered last, so all of them follow the same pan and zoom.
        this.layersByType.put(1, this.elementView);
        this.layersByType.put(2, this.drawView);
        this.layersByType.put(3, this.overlayView);
        this.backgroundView.addMatrixListener(this.elementView);
        this.backgroundView.addMatrixListener(this.drawView);
        this.backgroundView.addMatrixListener(this.overlayView);
        this.backgroundView.addMatrixListener(this.commentView);
        this.backgroundView.addMatrixListener(this);
        // The shared layers list is what setPageSize and showBackground2 loop over to pass the
        // view size to each layer.
        this.layers.add(this.drawView);
        this.layers.add(this.elementView);
        this.layers.add(this.backgroundView);
        this.layers.add(this.overlayView);
        if (this.commentView != null) {
            this.layers.add(this.commentView);
        }

        this.elementView.setSelectCallback(this);
        this.overlayView.setSelectCallback(this);
    }

    public void invalidateElementView() {
        if (this.elementView != null) {
            this.elementView.invalidate();
        }

    }

    /**
     * True for a single element under edit, or for a non-empty multiple selection in the draw
     * layer.
     */
    public boolean hasSelectedElement() {
        return this.drawView != null && (this.drawView.getCurrentSvgElement() != null
                || this.drawView.getCurrentSvgElements() != null && this.drawView.getCurrentSvgElements().size() > 0);
    }

    /**
     * Reports the background layer's isZoomed state.
     */
    public boolean isBackgroundReady() {
        return this.backgroundView.isZoomed();
    }

    public void loadElementResource(final String elementId) {
        if (this.elementView != null) {
            // The load is asynchronous, so by the time it completes the draw layer may hold a
            // different element. The path is applied only when the current element still has this
            // id and is an ImageElement; errors are only logged.
            this.elementView.loadElementAsync(elementId, new ResultCallback<String>() {
                @Override
                public void onCompleted(String imagePath) {
                    if (AnnotationView.this.drawView != null && !TextUtils.isEmpty(imagePath)) {
                        SvgElement currentElement = AnnotationView.this.drawView.getCurrentSvgElement();
                        if (currentElement != null && elementId.equals(currentElement.getUniqueId()) && currentElement instanceof ImageElement) {
                            ((ImageElement) currentElement).setImagePath(imagePath);
                            currentElement.updatePath();
                        }

                        AnnotationView.this.drawView.invalidate();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("AnnotationView", "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }

    }

    @Override
    public void redraw() {
        if (this.pageControl != null) {
            this.pageControl.onDrawingChanged();
        }

        // Needs an element in the draw layer; its type is read without a null check.
        SvgElement element = this.drawView.getCurrentSvgElement();
        // With the Select tool active, the draw layer and page control switch to the element's own
        // type, and the element is opened for editing before acting on it.
        if (this.drawView.getShapeDrawTool() == AnnotationType.Select) {
            this.drawView.setShapeDrawTool(element.getType());
            this.pageControl.setShapeDrawTool(element.getType());
            this.drawView.editElement(element);
        }

        int size;
        // Text and default-size-90 Sign elements go to the overlay through onMove. Signature
        // elements refresh the page, and audio bubbles re-add their tag. Other non-Sign types do
        // nothing further.
        if (element.getType() == AnnotationType.Text) {
            this.onMove((DelegateAnnotation) element);
        } else if (element.getType() == AnnotationType.Signature) {
            this.pageControl.refreshPage();
        } else if (element.getType() == AnnotationType.AudioBubble) {
            this.pageControl.addBubbleTag(((AudioBubbleElement) element).getTagData());
        } else {
            if (element.getType() != AnnotationType.Sign) {
                return;
            }

            // For Sign elements the default size picks the action: 60 refreshes the page, and 70
            // clears the selection. 80 is treated as a DateStampElement and given the current date
            // as formatted by the page control. 100 is treated as a SignAnnotation and has its
            // checked state toggled. Sizes not listed do nothing.
            size = element.getDefaultSize();
            switch (size) {
                case 60:
                    this.pageControl.refreshPage();
                    break;
                case 70:
                    this.pageControl.onSelectionCleared();
                    break;
                case 80:
                    ((DateStampElement) element).setDateText(this.pageControl.formatDate(new Date()));
                    this.drawView.invalidate(element.getHitRect());
                    this.pageControl.setTextEditing(this.isSelectable());
                    break;
                case 90:
                    this.onMove((DelegateAnnotation) element);
                    break;
                case 100:
                    SignAnnotation signAnnotation = (SignAnnotation) element;
                    signAnnotation.setChecked(!signAnnotation.isCheckedSign());
                    this.drawView.invalidate(element.getHitRect());
                    this.pageControl.onSelectionChanged(element.getBounds(), element.getType(), false);
                    this.pageControl.setTextEditing(this.isSelectable());
            }
        }

    }

    /**
     * true maps through displayMatrix and false through its inverse. For a matrix that scales by 2
     * and shifts x by 10, the point (5,5) maps to (20,10) with true and back to (5,5) with false.
     * Before any matrix arrives, true leaves points unchanged.
     */
    public void mapPointsByMatrix(float[] points, boolean convertToSrc) {
        if (this.displayMatrix != null && convertToSrc) {
            this.displayMatrix.mapPoints(points);
        }

        if (this.inverseMatrix != null && !convertToSrc) {
            this.inverseMatrix.mapPoints(points);
        }

    }

    public void onAudioBubbleSaved2(BubbleTagData bubbleTagData) {
        Log.d("AnnotationView", "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        // addAudioBubble must leave a current element in the draw layer, since its bounds and type
        // are reported right after.
        this.drawView.addAudioBubble(bubbleTagData);
        this.pageControl.onSelectionChanged(this.drawView.getCurrentSvgElement().getBounds(), this.drawView.getCurrentSvgElement().getType(), false);
    }

    /**
     * The page's size at the current zoom: a 600x800 view under a 1.5 scale gives {900, 1200}.
     * Needs applyMatrix to have run first.
     */
    public int[] getBitmapSizeForPDFRender() {
        int[] bounds = new int[] { 0, 0 };
        RectF rect = new RectF(0.0F, 0.0F, viewWidth, viewHeight);
        this.displayMatrix.mapRect(rect);
        bounds[0] = (int) rect.width();
        bounds[1] = (int) rect.height();
        return bounds;
    }

    public String getCurrentElementId() {
        if (this.drawView != null && this.drawView.getCurrentSvgElement() != null) {
            return this.drawView.getCurrentSvgElement().getUniqueId();
        } else {
            // In mode 2, selectedId is returned when the draw layer holds nothing, so
            // showBackground2 can re-select the element after reloading the background.
            return AnnotationManager.getInstance().getMode() == 2 ? selectedId : null;
        }
    }

    @Override
    public float getScale() {
        return this.elementView.getScale();
    }

    @Override
    public void onSelect(SvgElement element) {
        // Reacts only while the Select tool is active. A view that is not yet annotating gets the
        // same draw-layer setup as startAnnotationWithShapeDrawTool, and any element already open
        // is committed before the new one is taken.
        if (this.drawView.getShapeDrawTool() == AnnotationType.Select) {
            if (!this.annotating) {
                this.drawView.setVisibility(View.VISIBLE);
                this.drawView.setDrawCallback(this);
                this.drawView.setSelectCallback(this);
                this.drawView.setMovableCallback(this);
            }

            if (this.drawView.getCurrentSvgElement() != null) {
                this.finishDraw();
            }

            // Unlike selectElement, this hide runs without suppressChanges.
            this.elementView.hideSvg2(element.getUniqueId(), true);
            this.drawView.applyShapeDrawTool(element.getType(), true);
            this.drawView.editElement(element);
            this.pageControl.setShapeDrawTool(element.getType());
            // annotating is set through post, so the touch event now being handled finishes under
            // the non-annotating branch of handleTouchEvent.
            this.post(new Runnable() {
                @Override
                public void run() {
                    AnnotationView.this.annotating = true;
                }
            });
        }
    }

    /**
     * Like finishDraw but with a callback. For a single element the callback goes to
     * onDrawFinished; for a multiple selection, or for nothing open, it is called at once with
     * null. A null callback is allowed.
     */
    public void commitCurrent(ResultCallback<Void> callback) {
        if (this.drawView.getCurrentSvgElement() != null) {
            this.onDrawFinished(this.drawView.getCurrentSvgElement(), callback);
        } else if (this.drawView.getCurrentSvgElements() != null && this.drawView.getCurrentSvgElements().size() > 0) {
            this.commitElements(this.drawView.getCurrentSvgElements());
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else if (callback != null) {
            callback.onCompleted(null);
        }

    }

    @Override
    public void onMoveStart() {
        this.overlayView.hide();
    }

    public void applyTextToElement(String text) {
        SvgElement element = this.drawView.getCurrentSvgElement();
        // Acts only on a SignatureAnnotation in the draw layer; here the text is treated as an
        // image file path.
        if (element != null && element instanceof SignatureAnnotation) {
            if (TextUtils.isEmpty(text)) {
                // Empty text in mode 4 removes the element. In mode 2 it clears the image and
                // commits the element. In any other mode only the text-editing state is refreshed.
                if (AnnotationManager.getInstance().getMode() == 4) {
                    String elementId = element.getUniqueId();
                    this.drawView.finishDrawing();
                    this.elementView.removeSvg2(elementId);
                } else if (AnnotationManager.getInstance().getMode() == 2) {
                    element.setLocked(false);
                    ImageElement imageElement = (SignatureAnnotation) element;
                    imageElement.setImagePath(null);
                    imageElement.setImageName(null);
                    // restore the default aspect ratio at the current size
                    float width = imageElement.getWidth();
                    float height = imageElement.getHeight();
                    // The larger ratio wins, so the result covers the current width or height. An
                    // element twice the default width and equal to the default height gets scale 2
                    // and becomes 2*DefaultSize.x by 2*DefaultSize.y.
                    float scale = Math.max(width / DefaultSize.x, height / DefaultSize.y);
                    imageElement.setWidth(DefaultSize.x * scale);
                    imageElement.setHeight(scale * DefaultSize.y);
                    element.updatePath();
                    this.finishDraw();
                }
            } else {
                // The element is unlocked while its path is rebuilt and locked again afterwards.
                // The image name comes from SignTypeUtils applied to the file name, and only the
                // element's hit rect is redrawn.
                element.setLocked(false);
                ImageElement imageElement = (SignatureAnnotation) element;
                imageElement.setImagePath(text);
                imageElement.setImageName(SignTypeUtils.getTypeName((new File(text)).getName()));
                element.updatePath();
                element.setLocked(true);
                this.drawView.invalidate(element.getHitRect());
                this.pageControl.onSelectionChanged(this.drawView.getCurrentSvgElement().getBounds(), this.drawView.getCurrentSvgElement().getType(), false);
            }

            this.pageControl.setTextEditing(this.isSelectable());
        }
    }

    @Override
    public boolean isHit(float x, float y) {
        // Searches with the draw layer's current tool, so only elements that tool can act on are
        // hit.
        SvgElement element = this.elementView.findElementAt(x, y, this.drawView.getShapeDrawTool());
        Log.d("AnnotationView", "selectElementByXY: selected element is " + element);
        if (element == null) {
            return false;
        } else {
            // Any element already open is committed before the new one is hidden and opened, so
            // two elements are never edited at once.
            this.finishDraw();
            this.selectElement(element);
            User2 user = AnnotationManager.getInstance().getUser(element.getUniqueId());
            // In mode 1, selecting an element owned by another user makes that user current and
            // clears the selection box.
            if (user != null && !user.equals(AnnotationManager.getInstance().getCurrentUser()) && AnnotationManager.getInstance().getMode() == 1) {
                AnnotationManager.getInstance().setCurrentUser(user);
                this.pageControl.clearSelectionBox();
                this.invalidate();
            }

            return true;
        }
    }

    /**
     * Resets the background layer's zoom.
     */
    public void releaseBackground() {
        this.backgroundView.resetZoom();
    }

    public void scrollToElement(String elementId) {
        if (this.elementView != null) {
            SvgElement element = this.elementView.getElementById(elementId);
            if (element != null) {
                RectF selectionRect = element.getBounds();
                float distanceX = 0.0F;
                float distanceY = 0.0F;
                int[] pos = new int[2];
                this.getLocationInWindow(pos);
                // The view's rectangle in window coordinates, which the element bounds are
                // compared against.
                RectF displayRect = new RectF((float) pos[0], (float) pos[1], (float) (pos[0] + this.getWidth()), (float) (pos[1] + this.getHeight()));
                if (selectionRect.left < displayRect.left) {
                    distanceX = selectionRect.left - displayRect.left;
                }

                if (selectionRect.top < displayRect.top) {
                    distanceY = selectionRect.top - displayRect.top;
                }

                // Right and bottom overshoots are checked after left and top, so they win when an
                // element exceeds both sides. Example: a view from y 100 to 900 and bounds from
                // 850 to 950 give distanceY 50, then scrollBy(0, -50).
                if (selectionRect.right > displayRect.right) {
                    distanceX = selectionRect.right - displayRect.right;
                }

                if (selectionRect.bottom > displayRect.bottom) {
                    distanceY = selectionRect.bottom - displayRect.bottom;
                }

                if (distanceX != 0.0F || distanceY != 0.0F) {
                    this.backgroundView.scrollBy(-distanceX, -distanceY);
                }

                // The element is looked up again after the scroll and then selected.
                this.selectElement(this.elementView.getElementById(elementId));
            } else {
                Log.w("AnnotationView", "selectElementById: Can't select element by ID = {}", elementId);
            }

        }
    }

    @Override
    public void onMove(DelegateAnnotation element) {
        // Outside mode 4, an element with an id has its stored copy hidden, and the draw layer is
        // made INVISIBLE, which keeps its layout, while the overlay drags the delegate.
        if (element.getUniqueId() != null) {
            int annotationType = AnnotationManager.getInstance().getMode();
            if (annotationType != 4) {
                this.elementView.hideSvg2(element.getUniqueId(), true);
                this.drawView.setVisibility(View.INVISIBLE);
            }
        }

        this.overlayView.setVisibility(View.VISIBLE);
        this.overlayView.setDrawCallback(this);
        this.pageControl.onDrawingChanged();
        this.overlayView.setDelegate(element);
    }

    /**
     * Resets both the page size and the view size to the unrotated values and passes them to every
     * layer; showBackground2 may swap them later for rotation.
     */
    public void setPageSize(float width, float height) {
        Log.d("AnnotationView", "setPageSize: " + width + ", " + height);
        this.pageWidth = width;
        this.pageHeight = height;
        this.viewWidth = width;
        this.viewHeight = height;
        Iterator<GestureHandler> iterator = this.layers.iterator();

        while (iterator.hasNext()) {
            GestureHandler layer = iterator.next();
            layer.setViewSize(this.viewWidth, this.viewHeight);
        }

    }

    @Override
    public void setSelectRect(RectF frame) {
        // Rubber-band selection: only elements in the frame that match the current tool are taken.
        // They are hidden without history entries and handed to the draw layer as a multiple
        // selection; an empty result changes nothing.
        List<SvgElement> elements = this.elementView.findElementsInRect(frame, this.drawView.getShapeDrawTool());
        if (elements != null && !elements.isEmpty()) {
            ElementChangeManager.getInstance().suppressChanges = true;
            Iterator<SvgElement> iterator = elements.iterator();

            while (iterator.hasNext()) {
                SvgElement element = iterator.next();
                this.elementView.hideSvg2(element.getUniqueId(), true);
            }

            ElementChangeManager.getInstance().suppressChanges = false;
            this.drawView.setMultipleSelection(elements);
        }
    }

    @Override
    public boolean isDrawing() {
        // Editing counts as in progress while the overlay is visible.
        return this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are released before super. ElementChangeManager is shared through getInstance()
        // by all pages, so only the page being annotated drops its control and history from it.
        this.releaseResources();
        if (this.annotating) {
            ElementChangeManager.getInstance().setPageControl(null);
            ElementChangeManager.getInstance().reset();
        }
        super.onDetachedFromWindow();
    }

    public void addBitmap(Bitmap bitmap) {
        // The bitmap becomes owned by this view: it is recycled when the view is detached.
        this.bitmapRefs.add(new SoftReference<>(bitmap));
        this.backgroundView.setBitmap(bitmap, true);
    }

    @Override
    public void finishDraw() {
        // Commits the single element or the multiple selection that the draw layer holds, without
        // a callback; with nothing open it does nothing.
        if (this.drawView.getCurrentSvgElement() != null) {
            this.onDrawFinished(this.drawView.getCurrentSvgElement());
        } else if (this.drawView.getCurrentSvgElements() != null && this.drawView.getCurrentSvgElements().size() > 0) {
            this.commitElements(this.drawView.getCurrentSvgElements());
        }

    }

    /**
     * The page as it shows now, its annotations included (the meet's sharing panel saves it to the gallery).
     */
    @Override
    public Bitmap getSnapshot() {
        // Covers the whole view, masks included. Bitmap.createBitmap throws
        // IllegalArgumentException while the view has no width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Like addBitmap, this bitmap is tracked for recycling; the rotation is handled by the
     * background layer.
     */
    public void addRotatedBitmap(Bitmap bitmap, int rotate, boolean fitToWindow) {
        this.bitmapRefs.add(new SoftReference<>(bitmap));
        this.backgroundView.setImageBitmap(bitmap, fitToWindow, rotate);
    }

    public void setBackgroundImage(String imagePath) {
        Bitmap bitmap;
        // An empty path gives a blank page-sized ARGB bitmap, but only once setPageSize has set a
        // non-zero size. Otherwise the file is decoded at around 1024x1024; a null decode result
        // is still tracked and passed on.
        if (TextUtils.isEmpty(imagePath)) {
            if (this.pageWidth != 0.0F && this.pageHeight != 0.0F) {
                bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Bitmap.Config.ARGB_8888);
                this.bitmapRefs.add(new SoftReference<>(bitmap));
                this.backgroundView.setBitmap(bitmap, true);
            }
        } else {
            bitmap = decodeSampledBitmap(imagePath, 1024, 1024, true);
            this.bitmapRefs.add(new SoftReference<>(bitmap));
            this.backgroundView.setBitmap(bitmap, true);
        }

    }

    @Override
    public void applyMatrix(Matrix matrix) {
        this.displayMatrix = matrix;
        // Matrix.invert leaves inverseMatrix unchanged when the matrix cannot be inverted, so the
        // last good inverse stays in use.
        matrix.invert(this.inverseMatrix);
        RectF displayRect = new RectF();
        matrix.mapRect(displayRect, new RectF(0.0F, 0.0F, this.viewWidth, this.viewHeight));
        AnnotationManager.getInstance().setBoundsRect(displayRect);
        // Each mask spans from the view edge to the page edge. In a 1080-wide view showing the
        // page from x 90 to 990, the left and right masks are both 90 wide.
        this.setViewWidth(this.leftMask, (int) displayRect.left);
        this.setViewWidth(this.rightMask, (int) ((float) this.getWidth() - displayRect.right));
        this.setViewHeight(this.topMask, (int) displayRect.top);
        this.setViewHeight(this.bottomMask, (int) ((float) this.getHeight() - displayRect.bottom));
        // A single listener, notified after the masks have been resized.
        if (this.matrixChangedListener != null) {
            this.matrixChangedListener.onMatrixChanged(matrix);
        }

    }

    public void showBackground2(String imagePath, int rotate, boolean isGIF, boolean blurred) {
        Log.d("AnnotationView", "showBackground() called with: path = [" + imagePath + "], rotation = [" + rotate + "]], isGif = [" + isGIF + "]");
        Bitmap bitmap;
        // Any odd multiple of 90 swaps the laid-out sides, negative values included, since -90 %
        // 180 is -90. A 600x800 page at rotate 90 is laid out as 800x600.
        if (rotate % 180 != 0) {
            this.viewWidth = this.pageHeight;
            this.viewHeight = this.pageWidth;
        } else {
            this.viewWidth = this.pageWidth;
            this.viewHeight = this.pageHeight;
        }

        Iterator<GestureHandler> iterator = this.layers.iterator();

        while (iterator.hasNext()) {
            GestureHandler gestureHandler = iterator.next();
            gestureHandler.setViewSize(this.viewWidth, this.viewHeight);
        }

        // Glide decodes the animation at the placeholder's size. If the bounds cannot be read, the
        // placeholder takes the page size.
        if (isGIF) {
            // placeholder bitmap of the sampled size; Glide loads the animation into the background layer
            BitmapFactory.Options options = new BitmapFactory.Options();
            this.readBitmapBounds(imagePath, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sampleSize = calculateInSampleSize2(options.outWidth, options.outHeight, 1024, 1024);
                bitmap = Bitmap.createBitmap(options.outWidth / sampleSize, options.outHeight / sampleSize, Bitmap.Config.ALPHA_8);
            } else {
                bitmap = Bitmap.createBitmap((int) this.pageWidth, (int) this.pageHeight, Bitmap.Config.ALPHA_8);
            }

            this.bitmapRefs.add(new SoftReference<>(bitmap));
            this.backgroundView.setImageBitmap(bitmap, true, rotate);
            this.loadImageWithGlide(imagePath, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // A blurred background is decoded at full size, and the SVG and comment layers are
            // hidden. A normal background is sampled to about 1024x1024 and shows them again.
            if (blurred) {
                bitmap = decodeFileSafe(imagePath);
                if (this.elementView != null) {
                    this.elementView.setVisibility(View.GONE);
                }

                if (this.commentView != null) {
                    this.commentView.setVisibility(View.GONE);
                }
            } else {
                bitmap = decodeSampledBitmap(imagePath, 1024, 1024, true);
                if (this.elementView != null) {
                    this.elementView.setVisibility(View.VISIBLE);
                }

                if (this.commentView != null) {
                    this.commentView.setVisibility(View.VISIBLE);
                }
            }

            this.bitmapRefs.add(new SoftReference<>(bitmap));
            this.backgroundView.setImageBitmap(bitmap, true, rotate);
        }

        // Reloading the background may leave the element open for editing; it is found by id and
        // opened again.
        String currentElementId = this.getCurrentElementId();
        if (!TextUtils.isEmpty(currentElementId) && this.elementView != null) {
            this.selectElement(this.elementView.getElementById(currentElementId));
        }

    }

    public void setColor(int colorId) {
        if (this.drawView != null) {
            // Arrow lines take the colour for both fill and stroke; every other tool gets the
            // stroke colour and has its fill cleared to null.
            if (this.drawView.getShapeDrawTool() == AnnotationType.ArrowLine) {
                this.drawView.setFillColor(colorId);
                this.drawView.setStrokeColor(colorId);
            } else {
                this.drawView.setStrokeColor(colorId);
                this.drawView.setFillColor(null);
            }

        }
    }

    public void setEraseCallback(EraseCallback eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    @Override
    public void setFillColor(Integer colorId) {
        if (this.drawView != null) {
            this.drawView.setFillColor(colorId);
        }

    }

    @Override
    public void setFontSize(float fontSize) {
        if (this.drawView != null) {
            this.drawView.setFontSize(fontSize);
        }

    }

    /**
     * Only one listener is held; a second call replaces the first.
     */
    public void setMatrixChangedCallback(MatrixChangedListener matrixChangedListener) {
        this.matrixChangedListener = matrixChangedListener;
    }

    public void setModelCallback(AnnotationCallback callback) {
        this.elementView.setModelCallback(callback);
    }

    /**
     * The same control goes to all four layers and to the shared ElementChangeManager, which keeps
     * the one set last by any page.
     */
    public void setPageControl(PageControl pageControl) {
        Log.w("AnnotationView", "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        this.drawView.setPageControl(pageControl);
        this.elementView.setPageControl(this.pageControl);
        this.overlayView.setPageControl(this.pageControl);
        this.commentView.setPageControl(this.pageControl);
        ElementChangeManager.getInstance().setPageControl(pageControl);
    }

    public void setPositionCommentDragListener(CommentView.PositionDragListener dragListener) {
        if (this.commentView != null) {
            this.commentView.setPositionCommentDragListener(dragListener);
        }

    }

    /**
     * Only a switch to primary redraws the SVG layer; false does nothing.
     */
    public void setPrimary(boolean primary) {
        if (primary && this.elementView != null) {
            this.elementView.invalidate();
        }

    }

    public void setShapeDrawTool(AnnotationType shapeDrawStyle) {
        Log.d("AnnotationView", "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        // The current element is committed before the tool changes, so it is not left open under a
        // different tool.
        this.finishDraw();
        if (this.pageControl != null) {
            this.pageControl.onDrawingChanged();
        }

        this.drawView.setShapeDrawTool(shapeDrawStyle);
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (this.drawView != null) {
            this.drawView.setStrokeWidth(strokeWidth);
        }

    }

    public void setTextTagData(TextTagData textTagData) {
        this.drawView.setTextTagData(textTagData);
        // Hides the overlay while an element is being edited.
        if (this.drawView.getCurrentSvgElement() != null) {
            this.onMoveStart();
        }

    }

    @Override
    public void onTextChanged(String elementId) {
        // Removes the stored copy by id when its text changes.
        this.elementView.removeSvg2(elementId);
    }

    public void loadImageWithGlide(String imagePath, int width, int height) {
        Glide.with(this.getContext())
                .load(imagePath)
                .apply(RequestOptions.overrideOf(width, height).skipMemoryCache(true))
                .into(this.backgroundView);
    }

    @Override
    public boolean isSelectable() {
        // In mode 1 any open element counts as selectable. Otherwise the page control's hasImage
        // decides, using the element's id or null; when it agrees, the answer is the element's
        // isFillable, or true when nothing is open.
        if (AnnotationManager.getInstance().getMode() == 1 && this.drawView.getCurrentSvgElement() != null) {
            return true;
        }

        String imageId = this.drawView.getCurrentSvgElement() != null ? this.drawView.getCurrentSvgElement().getUniqueId() : null;
        if (this.pageControl.hasImage(imageId)) {
            return this.drawView.getCurrentSvgElement() != null ? this.drawView.getCurrentSvgElement().isFillable() : true;
        } else {
            return false;
        }
    }

    public void showCommentAt(final float x, final float y) {
        if (this.commentView != null) {
            // The layer is made visible first; showAt runs later through post.
            if (this.commentView.getVisibility() != View.VISIBLE) {
                this.commentView.setVisibility(View.VISIBLE);
            }

            this.post(new Runnable() {
                @Override
                public void run() {
                    AnnotationView.this.commentView.showAt(x, y);
                }
            });
        }

    }

    @Override
    public void moveSelection(float x, float y) {
        // Removes from the SVG layer the element under the point that matches the current tool.
        // Then, when an erase callback is set, it sends the point mapped back into page
        // coordinates.
        SvgElement element = this.elementView.findElementAt(x, y, this.drawView.getShapeDrawTool());
        if (element != null) {
            this.elementView.removeSvg2(element.getUniqueId());
        }

        if (this.eraseCallback != null) {
            float[] points = new float[] { x, y };
            this.mapPointsByMatrix(points, false);
            Log.d("AnnotationView", "eraseElementByXY: " + x + ", " + y + " -> " + points[0] + ", " + points[1]);
            this.eraseCallback.erase(points[0], points[1]);
        }

    }

    public void showComments(final List<CommentPosition> comments) {
        if (this.commentView != null) {
            // Posted, so the comments are set on a later main-loop pass.
            this.post(new Runnable() {
                @Override
                public void run() {
                    AnnotationView.this.commentView.setComments(comments);
                }
            });
        }

    }

    public void startAnnotationWithShapeDrawTool(AnnotationType tool) {
        Log.d("AnnotationView", "startAnnotationWithShapeDrawTool() called with: tool = [" + tool + "]");
        this.drawView.setVisibility(View.VISIBLE);
        // None keeps the draw layer's current tool. Every call registers this view for draw,
        // select and move callbacks and sets annotating.
        if (tool != AnnotationType.None) {
            this.drawView.setShapeDrawTool(tool);
        }

        this.drawView.setDrawCallback(this);
        this.drawView.setSelectCallback(this);
        this.drawView.setMovableCallback(this);
        this.annotating = true;
    }

    public void stopAnnotation2(boolean saveAnnotations) {
        Log.i("AnnotationView", "stopAnnotation() called with: save = {}", saveAnnotations);
        // Without saving, nothing is committed; the draw layer is hidden and the shared history is
        // reset either way.
        if (saveAnnotations) {
            this.finishDraw();
        }

        this.drawView.setVisibility(View.GONE);
        ElementChangeManager.getInstance().reset();
        this.annotating = false;
    }

    /**
     * The element being drawn or edited, or null.
     */
    public SvgElement getCurrentElement() {
        return this.drawView.getCurrentSvgElement();
    }

    public boolean isAnnotating() {
        return this.annotating;
    }

    /**
     * The draw layer's tool.
     */
    public AnnotationType getShapeDrawTool() {
        return this.drawView.getShapeDrawTool();
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        if (this.commentView != null) {
            // Shows or hides the comment layer.
            this.commentView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
}
