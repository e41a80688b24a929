/*
 * Keeps a page's annotations as SVG elements in page coordinates and draws each visible one after
 * scaling and translating it by the current display matrix. Edits go to a model callback, and
 * undoable changes are recorded in the shared ElementChangeManager. elementStore holds the
 * page-space elements. onDraw keeps one screen-space copy per id in cachedElements and
 * drawnElements, and the hit tests read those copies or fresh transformed copies. saveSvg,
 * removeSvgInternal, hideSvg2 and hideSvgs push history events unless the manager's batching flag
 * is set, and the undo/redo entry points call back into these same methods. Model-callback
 * failures roll the local change back, and the three setters must run before any edit.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import app.annotation.element.AudioBubbleElement;
import app.annotation.element.AudioElement;
import app.annotation.element.DelegateAnnotation;
import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;
import app.annotation.element.SvgElementList;
import app.annotation.element.TagElement;
import app.annotation.element.TextElement;
import app.annotation.element.parser.SvgLoader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeEvent;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeManager;
import com.belrazo.binder.ui.annotation.pageview.history.LayerListener;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.core.bluetooth.AudioPlayer;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A View that acts as both gesture handler and history listener: the history manager calls back
 * through the LayerListener methods, and the page's gesture code calls the GestureHandler and
 * MatrixListener ones.
 */
public class SvgLayer extends View implements GestureHandler, GestureHandler.MatrixListener, LayerListener {

    private Context context;
    /**
     * Inverse of the display transform, filled in by applyMatrix and read by unapplyMatrix2 to
     * move a screen-space element back into page space.
     */
    private float inverseScale;
    private float inverseTranslateX;
    private float inverseTranslateY;
    /**
     * Only the matrix's X scale entry is kept, and it is passed to the single-argument setScale.
     * It stays 0 until applyMatrix runs.
     */
    private float scale;
    private float translateX;
    private float translateY;
    /**
     * Keyed by the SVG text content of an element added locally through saveSvg, so addSvgFromTag
     * can tell when the same tag comes back under a different id.
     */
    private Map<String, String> tagToIdMap;
    /**
     * Screen-space copies keyed by unique id. These are the same objects held in drawnElements and
     * are emptied only by removeSvgInternal and clearAll.
     */
    private Map<String, SvgElement> cachedElements;
    /**
     * The element last looked up by removeSvgInternal. addSvgFromTag copies its hidden flag onto a
     * freshly parsed element with the same id, then clears it.
     */
    private SvgElement deleteElement;
    /**
     * Page-space elements in draw order: later entries are painted on top, which is why
     * findElementAt scans from the end.
     */
    private SvgElementList elementStore;
    /**
     * Copy-on-write, so loops over it work on a snapshot while onDraw appends new copies.
     */
    private List<SvgElement> drawnElements;
    private AnnotationCallback modelCallback;
    private Matrix displayMatrix;
    private PageControl pageControl;
    private SelectCallback selectCallback;

    /**
     * Runs after every add, update or remove callback, success or failure. Only in modes 1, 2 and
     * 4 does it pass the selection callback's selectable state to the page control. pageControl
     * and selectCallback must already be set.
     */
    private void updateSelectionState() {
        if (AnnotationManager.getInstance().getMode() == 1 || AnnotationManager.getInstance().getMode() == 2
                || AnnotationManager.getInstance().getMode() == 4) {
            pageControl.setTextEditing(selectCallback.isSelectable());
        }
    }

    /**
     * Every collection starts empty. modelCallback, pageControl and selectCallback stay null until
     * their setters are called.
     */
    public SvgLayer(Context context) {
        super(context);

        this.elementStore = new SvgElementList();
        this.drawnElements = new CopyOnWriteArrayList<>();
        this.cachedElements = new HashMap<>();
        this.tagToIdMap = new HashMap<>();
        this.context = context;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Matching uses SvgElement.equals through indexOf, and the incoming object takes the slot of
     * the equal stored entry. Nothing is sent to the model and no history is pushed. Nothing
     * happens if no entry matches.
     */
    private void replaceElement(SvgElement svgElement) {
        int index = this.elementStore.getElements().indexOf(svgElement);
        if (index != -1) {
            this.elementStore.getElements().set(index, svgElement);
            invalidate();
        }
    }

    /**
     * A null or empty id returns null without scanning. Otherwise the first element with an equal
     * id wins.
     */
    private SvgElement findElementById(List<SvgElement> svgElements, String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }

        for (SvgElement svgElement : svgElements) {
            if (uniqueId.equals(svgElement.getUniqueId())) {
                return svgElement;
            }
        }

        return null;
    }

    /**
     * Returns the nine entries in the order Android's Matrix uses, so callers index them with
     * Matrix.MSCALE_X, MTRANS_X and MTRANS_Y.
     */
    private float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];

        matrix.getValues(values);

        return values;
    }

    /**
     * Looks at the drawn copies, so only audio bubbles drawn at least once are counted.
     */
    private boolean hasAudioBubble() {
        for (SvgElement element : drawnElements) {
            if (element.getType() == AnnotationType.AudioBubble) {
                return true;
            }
        }
        return false;
    }

    /**
     * All elements are flagged first, then one list event records the whole group: action 3 when
     * hiding, 4 when showing, with the same list as both before and after.
     */
    public void setElementsHidden(List<SvgElement> elements, boolean hidden) {
        for (SvgElement element : elements) {
            element.setHidden(hidden);
        }
        if (!ElementChangeManager.getInstance().batching) {
            ElementChangeManager.getInstance()
                    .push(new ElementChangeEvent(this, hidden ? 3 : 4, elements, elements));
        }
        invalidate();
    }

    /**
     * Treated as a removal that came from the model, so no model call is made and no history entry
     * is pushed.
     */
    public void removeSvgOnIdChange(String uniqueId, String newId) {
        removeSvgInternal(uniqueId, true);
    }

    /**
     * The loop does not break, so the last element with this id is the one used. If none matches,
     * the callback is never invoked. uniqueId must be non-null because equals is called on it.
     */
    public void loadElementAsync(String uniqueId, final ResultCallback<String> callback) {
        SvgElement svgElement = null;

        for (SvgElement element : this.elementStore.getElements()) {
            if (uniqueId.equals(element.getUniqueId())) {
                svgElement = element;
            }
        }
        if (svgElement != null) {
            final SvgElement target = svgElement;
            svgElement.setPageView(modelCallback);
            // Once the element finishes loading, the view redraws. An image element reports its
            // image path to the callback; any other type reports null.
            svgElement.notifyWhenComplete(new ResultCallback<Void>() {
                public void onCompleted(Void result) {
                    SvgLayer.this.invalidate();
                    if (callback != null) {
                        SvgElement target2 = target;
                        if (target2 instanceof ImageElement) {
                            String md5 = ((ImageElement) target2).getImagePath();
                            callback.onCompleted(md5);
                            return;
                        }
                        callback.onCompleted(null);
                    }
                }

                public void onError(int errorCode, String errorMsg) {
                    Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        }

    }

    /**
     * Drops the stored elements and both screen-space caches. tagToIdMap and the history manager
     * are left untouched.
     */
    public void clearAll() {
        if (this.elementStore != null) {
            this.elementStore.getElements().clear();
        }

        this.drawnElements.clear();
        this.cachedElements.clear();

        invalidate();
    }

    /**
     * Removal started on this side: the model is told and an undo entry is pushed.
     */
    public void removeSvg2(String uniqueId) {
        removeSvgInternal(uniqueId, false);
    }

    /**
     * Ids that the model callback does not report as local are ignored completely, including in
     * the draw caches.
     */
    public void removeSvgInternal(String uniqueId, boolean isFromModel) {
        if (!modelCallback.isLocal(uniqueId)) {
            Log.d("SvgLayer", "removeSvg() called with: id = [" + uniqueId + "], not created by myself, ignore...");
            return;
        }

        Log.d("SvgLayer", "removeSvg() called with: id = [" + uniqueId + "], isFromModel = [" + isFromModel + "]");
        if (this.elementStore != null) {
            SvgElement svgElement = findElementById(this.elementStore.getElements(), uniqueId);
            this.deleteElement = svgElement;
            if (svgElement != null) {
                // Any playing audio is stopped, whichever element it belongs to, and the selection
                // highlight is cleared using this element's bounds.
                if (AudioPlayer.getInstance(this.context).isPlaying()) {
                    AudioPlayer.getInstance(this.context).stop();
                    pageControl.updateSelectionBounds(false, svgElement.getBounds());
                }

                final SvgElement element = svgElement;
                // The position is captured before removal so a failed model delete can reinsert
                // the element at the same place.
                int index = this.elementStore.getElements().indexOf(svgElement);
                this.elementStore.getElements().remove(svgElement);

                if (!isFromModel) {
                    this.modelCallback.removeAnnotation(uniqueId, svgElement.getDefaultSize(), new ResultCallback<Void>() {
                        public void onCompleted(Void result) {
                            updateSelectionState();
                        }

                        public void onError(int errorCode, String errorMsg) {
                            updateSelectionState();

                            // A 404 leaves the element removed. Any other error puts it back at
                            // its old index and unhides it, and that hideSvg2 call can itself push
                            // a show event if batching is off at that moment.
                            if (index != -1 && errorCode != 404) {
                                try {
                                    SvgLayer.this.elementStore.getElements().add(index, element);
                                    SvgLayer.this.hideSvg2(element.getUniqueId(), false);
                                    SvgLayer.this.invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                }

                if (!ElementChangeManager.getInstance().batching && !isFromModel) {
                    ElementChangeManager.getInstance()
                            .push(new ElementChangeEvent(this, 1, element, element));
                }
            }
        }

        // The screen-space copy is dropped as well; otherwise onDraw's cache would keep it and hit
        // tests on drawnElements would still find it.
        SvgElement cachedElement = findElementById(this.drawnElements, uniqueId);
        if (cachedElement != null) {
            drawnElements.remove(cachedElement);
        }
        cachedElements.remove(uniqueId);

        invalidate();
    }

    /**
     * The matching elements are collected before any removal, because removeSvg2 takes them out of
     * the store. Batching blocks the per-id history pushes, so one list event covers the whole
     * group, and it is pushed even when nothing matched.
     */
    public void removeSvgs(List<String> ids) {
        List<SvgElement> elements = new ArrayList<>(ids.size());
        for (SvgElement element : elementStore.getElements()) {
            if (ids.contains(element.getUniqueId())) {
                elements.add(element);
            }
        }
        ElementChangeManager.getInstance().batching = true;
        for (String id : ids) {
            removeSvg2(id);
        }
        ElementChangeManager.getInstance().batching = false;

        ElementChangeManager.getInstance().push(new ElementChangeEvent(this, 1, elements, elements));
    }

    /**
     * x and y are screen coordinates. Each stored element is copied and moved into screen space,
     * top-most first, and the first copy that passes the filter is returned; the stored elements
     * are never changed.
     */
    public SvgElement findElementAt(float x, float y, AnnotationType filter) {
        for (int i = this.elementStore.getElements().size() - 1; i >= 0; i--) {
            SvgElement element = this.elementStore.getElements().get(i).copy();
            element.setScale(this.scale);
            element.moveBy(this.translateX, this.translateY, false);
            element.updatePath();

            // If click on the right part of mark, it belongs to the left part
            if (filter == AnnotationType.Sign && element.getDefaultSize() == 100
                    && AnnotationManager.getInstance().getMode() == 1) {
                RectF bound = element.getBounds();
                // Defaults to 3 when the element has no aspect_ratio attribute. Example: bounds
                // left 10, right 40 gives width 30, scaled to 90; a tap at x 80 lies between 40
                // and 100, so x becomes 39 and hits the left part.
                float aspect_ratio = 3;
                float width = bound.right - bound.left;
                // Support old annotations while the aspect_ratio is not provided.
                if (element.getAttributes() != null && element.getAttributes().containsKey("aspect_ratio")) {
                    aspect_ratio = Float.parseFloat(element.getAttributes().get("aspect_ratio"));
                }
                width *= aspect_ratio;
                if (x > bound.right && x <= (bound.left + width)) {
                    // The adjusted x is kept for the rest of the loop, so lower elements are
                    // tested against it too.
                    x = bound.right - 1;
                }
            }

            if (element.containsPoint(x, y)) {
                // With the AudioBubble filter, only audio bubbles match. With the Sign filter, the
                // element must be a sign type, and in mode 2 it must also belong to the current
                // user. The last test accepts any type for Select, Eraser or mode 1, and otherwise
                // only an exact type match.
                if (filter != AnnotationType.AudioBubble || filter == element.getType()) {
                    if ((filter != AnnotationType.Sign || SignTypeUtils.isSignType(element.getDefaultSize())) && (filter != AnnotationType.Sign || !SignTypeUtils.isSignType(element.getDefaultSize()) || AnnotationManager.getInstance().getMode() != 2 || AnnotationManager.getInstance().getCurrentUser() != null && AnnotationManager.getInstance().getUser(element.getUniqueId()).equals(AnnotationManager.getInstance().getCurrentUser()))) {
                        if (filter == AnnotationType.Select || filter == AnnotationType.Eraser || filter == element.getType() || AnnotationManager.getInstance().getMode() == 1) {
                            return element;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the Select filter is supported; every other filter returns null rather than an empty
     * list. Candidates come from drawnElements, already in screen space, and copies are returned.
     */
    public List<SvgElement> findElementsInRect(RectF rect, AnnotationType filter) {
        if (filter != AnnotationType.Select) {
            return null;
        }

        List<SvgElement> elements = new ArrayList();
        for (SvgElement element : drawnElements) {
            element.updatePath();
            RectF bounds = element.getBounds();
            if (bounds.intersect(rect)) {
                elements.add(element.copy());
            }
        }

        return elements;
    }

    /**
     * Applies the inverse transform in place to an element given in screen coordinates, so the
     * argument itself ends up in page space.
     */
    public void unapplyMatrix2(SvgElement element) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + element + "]");

        element.setScale(this.inverseScale);
        element.moveBy(this.inverseTranslateX, this.inverseTranslateY, false);
    }

    /**
     * Screen coordinates are tested against the drawn copies in the order they were first drawn.
     * Only an image or audio bubble is selected, and that consumes the double tap.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        for (SvgElement element : this.drawnElements) {
            if (element.containsPoint(x, y)) {
                if ((element.getType() == AnnotationType.Image) || element.getType() == AnnotationType.AudioBubble) {
                    selectCallback.onSelect(element);
                    return true;
                }
            }
        }

        return false;
    }

    // Reverts a single change (0 add, 1 remove, 2 update, 3 hide, 4 show)
    @Override
    public void onElementAction(int action, SvgElement element) {
        switch (action) {
            case 0:
                removeSvg2(element.getUniqueId());
                return;

            case 1:
                addSvg3(element.copy());
                return;

            case 2:
                replaceElement(element);
                return;

            case 3:
                hideSvg2(element.getUniqueId(), false);
                return;

            case 4:
                hideSvg2(element.getUniqueId(), true);
                return;

            default:
                return;

        }
    }

    public float getScale() {
        return this.scale;

    }

    @Override
    public void onListAction(int action, List<SvgElement> elements) {
        switch (action) {
            case 0:
            case 1:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / REMOVE / UPDATE");
                return;

            case 4:
                setElementsHidden(elements, false);
                return;

            case 3:
                setElementsHidden(elements, true);
        }
    }

    /**
     * Goes through saveSvg with no callback. Whether this inserts or updates depends on whether an
     * equal element is already stored.
     */
    public void addSvg3(SvgElement SvgElement) {
        Log.d("SvgLayer",
                "addSvg() called with: svgElement = [" + SvgElement + "], tag = " + SvgElement.getTextContent());

        saveSvg(SvgElement, null);
    }

    // Applies a single change (0 add, 1 remove, 2 update, 3 hide, 4 show)
    @Override
    public void onElementEvent(int event, SvgElement SvgElement) {
        switch (event) {
            case 0:
                addSvg3(SvgElement.copy());
                return;

            case 1:
                removeSvg2(SvgElement.getUniqueId());
                return;

            case 2:
                replaceElement(SvgElement);
                return;

            case 3:
                hideSvg2(SvgElement.getUniqueId(), true);
                return;

            case 4:
                hideSvg2(SvgElement.getUniqueId(), false);
                return;

            default:
                return;
        }
    }

    @Override
    public boolean isTouchable(float x, float y) {
        final AudioBubbleElement element = (AudioBubbleElement) findElementAt(x, y, AnnotationType.AudioBubble);
        if (element != null) {
            final RectF bounds = element.getBounds();
            AudioElement audioElement = (AudioElement) element.findChild(AudioElement.class);

            if (audioElement != null && audioElement.getAudioPath() != null && new File(audioElement.getAudioPath()).exists()) {
                // A tap during any playback only stops the player and clears the highlight; it
                // does not start this bubble's audio.
                if (AudioPlayer.getInstance(this.context).isPlaying()) {
                    AudioPlayer.getInstance(this.context).stop();
                    pageControl.updateSelectionBounds(false, bounds);
                    return true;
                }
                try {
                    // The shared player's listener is replaced on each tap. Progress highlights
                    // this bubble's screen-space bounds and completion clears them.
                    AudioPlayer.getInstance(this.context).setListener(new AudioPlayer.AudioPlayerListener() {
                        @Override
                        public void onProgress(float currentTime, float totalDuration) {
                            SvgLayer.this.pageControl.updateSelectionBounds(true, bounds);
                        }

                        @Override
                        public void onCompletion() {
                            SvgLayer.this.pageControl.updateSelectionBounds(false, bounds);
                        }

                        @Override
                        public void onPaused() {
                        }
                    });
                    AudioPlayer.getInstance(this.context).play(audioElement.getAudioPath());
                } catch (IllegalStateException e) {
                    Log.e("SvgLayer", "onSingleTapConfirmed", e);
                }
                // True even when play threw IllegalStateException, so the tap counts as handled
                // either way.
                return true;
            }

            DelegateAnnotation delegate = (DelegateAnnotation) element.findChild(DelegateAnnotation.class);
            if (delegate != null) {
                BubbleTagData tagData = element.getTagData();
                // An editor opens at the bubble's centre with the delegate's text and style,
                // unless the tag is already being edited or is locked.
                if (!tagData.editing && !tagData.locked) {
                    pageControl.addTextElement(delegate.getText(), bounds.centerX(), bounds.centerY(), delegate.getTextColor(), delegate.getFontSize(), delegate.getStrokeColor(), delegate.getStrokeWidth(), tagData.getPayload());
                }
            }
        }

        return false;
    }

    /**
     * Inserts a new element or updates an equal one already stored. The model is called
     * asynchronously and failures roll back: a failed insert hides the element, and a failed
     * update restores the earlier copy.
     */
    public void saveSvg(final SvgElement element, final ResultCallback<Void> callback) {
        Log.i("SvgLayer", "addSvg() called with: svgElement = {}, callback = {}", element, callback);

        // For sign-type elements the signed flag is recorded in the annotation manager before
        // anything else.
        if (SignTypeUtils.isSignType(element.getDefaultSize())) {
            AnnotationManager.getInstance().setSigned(element.getUniqueId(), element.isSigned());
        }
        // A signed element of size 60 or 70 is cast to ImageElement, so those sizes must always be
        // image elements.
        if (element.isSigned() && (element.getDefaultSize() == 70 || element.getDefaultSize() == 60)) {
            ((ImageElement) element).applySignature();
        }
        int index = this.elementStore.getElements().indexOf(element);

        if (index != -1) {
            // Copied before the replacement below so that onError can put the earlier state back.
            final SvgElement previous = this.elementStore.getElements().get(index).copy();
            ResultCallback<Void> removeCallback = new ResultCallback<Void>() {
                public void onCompleted(Void result) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    updateSelectionState();
                }

                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                    // A 400 error keeps the new state and skips the selection refresh. Any other
                    // error restores the earlier copy and unhides it.
                    if (errorCode == 400) {
                        return;
                    }
                    SvgLayer.this.elementStore.getElements().set(index, previous);
                    SvgLayer.this.hideSvg2(previous.getUniqueId(), false);
                    SvgLayer.this.invalidate();

                    updateSelectionState();
                }
            };

            // The update path pushes no history event of its own, although the hideSvg2 call can
            // push a show event.
            this.elementStore.getElements().set(index, element);
            hideSvg2(element.getUniqueId(), false);
            // Elements carrying rect changes send the added and removed rect SVG strings to the
            // model; the others send nulls.
            if (element.hasRectChanges()) {
                ArrayList<String> addRectSvg = new ArrayList<>();
                ArrayList<String> removeRectSvg = new ArrayList<>();
                element.collectRectChanges(addRectSvg, removeRectSvg);
                this.modelCallback.submitAnnotation(element.getUniqueId(), element.getTextContent(), element.getDefaultSize(), addRectSvg, removeRectSvg, removeCallback);
            } else {
                if (element.getDefaultSize() == 90) {
                    DelegateAnnotation delegate = (DelegateAnnotation) element;
                    // Example: text "  " is non-empty but trims to empty, so it is set to null and
                    // nothing is submitted, and the callback is never called. Empty text skips
                    // this branch and is submitted.
                    if (!TextUtils.isEmpty(delegate.getText()) && TextUtils.isEmpty(delegate.getText().trim())) {
                        delegate.setText(null);
                        invalidate();
                        return;
                    }
                }
                this.modelCallback.submitAnnotation(element.getUniqueId(), element.getTextContent(), element.getDefaultSize(), null, null, removeCallback);
            }
            invalidate();
            return;
        }

        // New elements are appended, which puts them on top of the draw order, and their tag is
        // recorded for id-change detection in addSvgFromTag.
        this.elementStore.addElement(element);
        final String tagId = element.getTextContent();
        this.tagToIdMap.put(tagId, element.getUniqueId());

        if (!ElementChangeManager.getInstance().batching) {
            ElementChangeManager.getInstance()
                    .push(new ElementChangeEvent(this, 0, element.copy(), element.copy()));
        }

        ResultCallback<Void> addCallback = new ResultCallback<Void>() {
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                updateSelectionState();
            }

            // A failed insert hides the element rather than removing it, so it stays in the store.
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
                SvgLayer.this.hideSvg2(element.getUniqueId(), true);
                SvgLayer.this.invalidate();

                updateSelectionState();
            }
        };

        if (element.hasRectChanges()) {
            ArrayList<String> addRectSvg = new ArrayList<>();
            ArrayList<String> removeRectSvg = new ArrayList<>();
            element.collectRectChanges(addRectSvg, removeRectSvg);
            this.modelCallback.updateAnnotation(element.getUniqueId(), tagId, element.getDefaultSize(), addRectSvg, removeRectSvg, addCallback);
        } else {
            this.modelCallback.updateAnnotation(element.getUniqueId(), tagId, element.getDefaultSize(), null, null, addCallback);
        }
        invalidate();
    }

    // Reverts a list change (3 hide, 4 show)
    @Override
    public void onListEvent(int event, List<SvgElement> elementList) {
        switch (event) {
            case 0:
            case 1:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / REMOVE / UPDATE");
                return;

            case 3:
                setElementsHidden(elementList, false);
                return;

            case 4:
                setElementsHidden(elementList, true);
        }
    }

    @Override
    public void onTouchEnd() {
        this.elementStore.setDrawing(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hasAudioBubble()) {
            AudioPlayer.getInstance(this.context).stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (SvgElement svgElement : this.elementStore.getElements()) {
            if (svgElement.isVisible()) {
                // The first time an id is visible, a transformed copy is drawn and cached. Later
                // frames refresh that same copy with copyFrom and apply the current scale and
                // translation again, so each id gets one copy.
                if (!this.cachedElements.containsKey(svgElement.getUniqueId())) {
                    SvgElement copy = svgElement.copy();
                    copy.setScale(this.scale);
                    copy.moveBy(this.translateX, this.translateY, false);
                    copy.drawShape(canvas);
                    this.cachedElements.put(svgElement.getUniqueId(), copy);
                    this.drawnElements.add(copy);
                } else {
                    SvgElement previousElement = this.cachedElements.get(svgElement.getUniqueId());
                    previousElement.copyFrom(svgElement);
                    previousElement.setScale(this.scale);
                    previousElement.moveBy(this.translateX, this.translateY, false);
                    previousElement.drawShape(canvas);
                }
            }
        }
    }

    /**
     * Only elements equal to a stored entry are replaced and submitted. Unmatched ones are dropped
     * silently.
     */
    public void updateElements(List<SvgElement> svgElements) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + svgElements + "]");

        List<String> idList = new ArrayList<>();
        List<SvgElement> elementList = new ArrayList<>();

        for (SvgElement element : svgElements) {
            int pos = this.elementStore.getElements().indexOf(element);

            if (pos != -1) {
                this.elementStore.getElements().set(pos, element);
                idList.add(element.getUniqueId());
                elementList.add(element);
            }
        }

        // Submitted with a null callback, so a model failure is neither rolled back nor reported.
        for (SvgElement svgElement : elementList) {
            if (svgElement.hasRectChanges()) {
                ArrayList<String> addRectSvg = new ArrayList<>();
                ArrayList<String> removeRectSvg = new ArrayList<>();
                svgElement.collectRectChanges(addRectSvg, removeRectSvg);
                this.modelCallback.submitAnnotation(svgElement
                        .getUniqueId(), svgElement.getTextContent(), svgElement.getDefaultSize(), addRectSvg, removeRectSvg, null);
            } else {
                this.modelCallback.submitAnnotation(svgElement
                        .getUniqueId(), svgElement.getTextContent(), svgElement.getDefaultSize(), null, null, null);
            }
        }

        // Shows every replaced element and pushes one show event unless batching. That is the only
        // history these updates leave.
        hideSvgs(idList, false);
    }

    @Override
    public void onDrawStart() {
        this.elementStore.setDrawing(true);
    }

    /**
     * Adds elements parsed from an SVG tag under the given id. Returns true when the tag matched
     * one added locally, which means the model gave that element a new id.
     */
    public boolean addSvgFromTag(String uniqueId, int type, String svgTag) {
        Log.d("SvgLayer",
                "addSvg() called with: uniqueId = [" + uniqueId + "], elementType = [" + type + "], svgTag = [" + svgTag + "]");

        boolean isUpdate = false;
        if (tagToIdMap.containsKey(svgTag)) {
            final String previousId = tagToIdMap.get(svgTag);

            // The element under the old id is removed, except in mode 4 for types 60 and 70.
            // History ids are renamed in every case.
            if (AnnotationManager.getInstance().getMode() != 4 || type != 60 && type != 70) {
                Log.d("SvgLayer", "Detect svg uniqueId changed from " + previousId + " to " + uniqueId);
                removeSvgOnIdChange(previousId, uniqueId);
            }

            ElementChangeManager.getInstance().replaceId(previousId, uniqueId);
            tagToIdMap.remove(svgTag);
            isUpdate = true;
        }

        try {
            // A parse failure is only logged, but by then any old-id removal and history rename
            // above have already happened.
            SvgElementList elementList = SvgLoader.parse(svgTag);

            for (SvgElement svgElement : elementList.getElements()) {
                // Tag elements whose label starts with audioBubble, audioTag or textTag become
                // bubble elements before the type-based conversion below.
                if ((svgElement instanceof TagElement) && !TextUtils.isEmpty(svgElement.getLabel()) && (
                        svgElement.getLabel().startsWith("audioBubble") || svgElement.getLabel().startsWith("audioTag") || svgElement.getLabel().startsWith("textTag"))) {
                    svgElement = ((TagElement) svgElement).toBubbleElement();
                }

                // The type picks the conversion: 30 image, 10 text, 60 signature, 70 initials, 100
                // mark, 80 audio tag, 90 text tag. Each cast assumes the parser produced the
                // matching class.
                if (type == 30) {
                    svgElement = ((ImageElement) svgElement).toImageElement();
                }

                if (type == 10) {
                    svgElement = ((TextElement) svgElement).toTextElement();
                }
                if (type == 60) {
                    svgElement = ((ImageElement) svgElement).toSignatureElement();
                }
                if (type == 70) {
                    svgElement = ((ImageElement) svgElement).toInitialsElement();
                }
                if (type == 100) {
                    svgElement = ((ImageElement) svgElement).toMarkElement();
                }
                if (type == 80) {
                    svgElement = ((DelegateAnnotation) svgElement).toAudioTagElement();
                }
                if (type == 90) {
                    svgElement = ((DelegateAnnotation) svgElement).toTextTagElement();
                }

                svgElement.setUniqueId(uniqueId);

                // If this id was just looked up for removal, the new element takes over that
                // element's hidden flag.
                if (this.deleteElement != null && this.deleteElement.getUniqueId().equals(uniqueId)) {
                    Log.d("SvgLayer", "mDeleteElement==hidden" + this.deleteElement.isHidden());
                    svgElement.setHidden(this.deleteElement.isHidden());
                    this.deleteElement = null;
                }

                // Parsed elements go straight into the store, with no history event and no model
                // call, and the view redraws once each one finishes loading.
                this.elementStore.addElement(svgElement);
                svgElement.setPageView(this.modelCallback);
                svgElement.notifyWhenComplete(new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });
            }
        } catch (XmlPullParserException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (IOException e) {
            Log.e("SvgLayer", "addSvg", e);
        }
        return isUpdate;
    }

    @Override
    public void applyMatrix(Matrix displayMatrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = [" + displayMatrix + "]");
        this.displayMatrix = displayMatrix;
        float[] values = getMatrixValues(this.displayMatrix);
        this.scale = values[Matrix.MSCALE_X];
        // The scale is also published to the annotation manager for other users of it.
        AnnotationManager.getInstance().setScale(scale);
        this.translateX = values[Matrix.MTRANS_X];
        this.translateY = values[Matrix.MTRANS_Y];

        Matrix inverse = new Matrix();
        if (this.displayMatrix != null) {
            this.displayMatrix.invert(inverse);

            float[] inverseValues = getMatrixValues(inverse);
            this.inverseScale = inverseValues[Matrix.MSCALE_X];
            this.inverseTranslateX = inverseValues[Matrix.MTRANS_X];
            this.inverseTranslateY = inverseValues[Matrix.MTRANS_Y];
        }

        invalidate();
    }

    public void setModelCallback(AnnotationCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public boolean scaleTo2(float scale, float x, float y, float pivotX) {
        return false;
    }

    @Override
    public void setViewSize(float width, float height) {
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public boolean onKeyPressed(int keyCode) {
        return false;
    }

    /**
     * Removes the element and saves it again, which appends it to the top of the draw order,
     * pushes history and calls updateAnnotation. For a non-local id the removal does nothing, so
     * saveSvg takes the update path instead.
     */
    public void refreshElement(String id) {
        SvgElement element = null;
        Iterator<SvgElement> iterator = this.elementStore.getElements().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            SvgElement selectedElement = iterator.next();
            if (selectedElement.getUniqueId().equals(id)) {
                element = selectedElement;
                break;
            }
        }
        if (element != null) {
            removeSvg2(id);
            addSvg3(element);
        }
        // The page control is told in every case, even when no element has this id.
        this.pageControl.onDrawingChanged();
    }

    /**
     * Returns a screen-space copy after refreshing its path; the stored element is not changed.
     * uniqueId must be non-null.
     */
    public SvgElement getElementById(String uniqueId) {
        for (SvgElement element : this.elementStore.getElements()) {
            if (uniqueId.equals(element.getUniqueId())) {
                element = element.copy();
                element.updatePath();
                Log.i("brad", "getElementById: original svg tag = " + element.getTextContent());
                Log.i("brad", "getElementById: scale = {}, tx = {}, ty = {}", Float.valueOf(this.scale), Float.valueOf(this.translateX), Float.valueOf(this.translateY));
                element.setScale(this.scale);
                element.moveBy(this.translateX, this.translateY, false);
                return element;
            }
        }
        return null;
    }

    /**
     * Only the first element with this id is changed, and one single-element event is pushed
     * unless batching. The view redraws even when nothing matched.
     */
    public void hideSvg2(String uniqueId, boolean isHide) {
        Log.d("SvgLayer", "hideSvg() called with: id = [" + uniqueId + "], hidden = [" + isHide + "]");

        for (SvgElement element : this.elementStore.getElements()) {
            if (element.getUniqueId().equals(uniqueId)) {
                element.setHidden(isHide);
                if (!ElementChangeManager.getInstance().batching) {
                    ElementChangeManager.getInstance()
                            .push(new ElementChangeEvent(this, isHide ? 3 : 4, element, element));
                }
                break;
            }
        }
        invalidate();
    }

    /**
     * One list event covers every matched element and is pushed even when none matched.
     */
    public void hideSvgs(List<String> ids, boolean isHide) {
        Log.d("SvgLayer", "hideSvg() called with: ids = [" + ids + "], hidden = [" + isHide + "]");
        List<SvgElement> elements = new ArrayList<>(ids.size());

        for (SvgElement element : this.elementStore.getElements()) {
            if (ids.contains(element.getUniqueId())) {
                elements.add(element);
                element.setHidden(isHide);
            }
        }

        if (!ElementChangeManager.getInstance().batching) {
            ElementChangeManager.getInstance()
                    .push(new ElementChangeEvent(this, isHide ? 3 : 4, elements, elements));
        }
        invalidate();
    }
}
