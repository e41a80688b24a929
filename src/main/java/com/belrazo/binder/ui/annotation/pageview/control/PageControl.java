/*
 * Declares what a page offers its annotation layers: adding bubble, audio, shape, text and
 * signature elements; reporting drawing, selection and edit changes; toggling undo and redo; and
 * answering queries for paths, colors, dates and pending changes. DrawLayer holds one of these and
 * calls it as its tools work.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import app.annotation.element.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Date;

public interface PageControl {
    void addBubbleTag(BubbleTagData pendingBubbleTagData);

    void editBubbleTag(BubbleTagData bubbleTagData);

    void addAudioTag(String localPath, long duration, long startPlayTime);

    void addShapeAt(TextTagData data, float centerX, float CenterY);

    void onFinishDrawing();

    void setShapeDrawTool(AnnotationType shapeDrawStyle);

    void setTextEditing(boolean isTextEditing);

    void onElementEdited(SvgElement svgElement);

    String getSignaturePath();

    /**
     * DrawLayer calls this when a newly created tool reports isChanged, passing the stroke color
     * and width the layer has stored.
     */
    void applyStrokeStyle(Integer strokeColor, float strokeWidth);

    void hideKeyboard();

    void addTextElement(String text, float left, float top, Integer strokeColor, float width, Integer fillColor, float statusBgRadius, Typeface typeFace);

    void scrollPageTo(float scrollOffsetX, float scrollOffsetY);

    void notifyStateChanged();

    boolean hasImage(String imgPath);

    String formatDate(Date date);

    /**
     * DrawLayer passes handChanged as false with one element's bounds and type. It passes true
     * with AnnotationType.Select and the combined bounds of a multi-element selection.
     */
    void onSelectionChanged(RectF bounds, AnnotationType annotationType, boolean handChanged);

    /**
     * DrawLayer may call this twice for one step, for example once in addElement and again in
     * notifySelectionChanged.
     */
    void onDrawingChanged();

    void setRedoEnabled(boolean enabled);

    void removeElement(BinderFile binderFile);

    /**
     * DrawLayer calls this when the Image tool is chosen by means other than a double tap.
     */
    void showImagePicker();

    void onSelectionCleared();

    /**
     * DrawLayer calls this from finishDrawing every time, whether or not a tool is active.
     */
    void onViewReady();

    void onElementSaved(SvgTag tag);

    void addSignatureElement(String signTagId, String scalePath, String origPath, long createTime, String creator, String creatorId);

    int getBrandingColor();

    void showMessage(String message);

    String getInitialsPath();

    void onDrawingStarted();

    void setUndoEnabled(boolean enabled);

    void onElementSelected(CommentPosition position);

    void updateSelectionBounds(boolean rotatable, RectF bounds);

    void refreshPage();

    void clearSelectionBox();

    void hideToolbar();

    boolean hasPendingChanges();
}
