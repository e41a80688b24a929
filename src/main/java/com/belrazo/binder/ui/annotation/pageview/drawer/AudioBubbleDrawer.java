/*
 * Places, drags and rotates one audio bubble element and opens the tag editor when the user taps
 * away from it. updateBubble2 creates the bubble, or updates an existing one, from BubbleTagData.
 * It then positions the bubble's tag relative to the centre of the bubble's image child. Touch
 * handling tracks whether a press began on the bubble: a drag moves it by the finger's delta, and
 * a release off the bubble calls finishDraw. A tap away from it builds BubbleTagData from the
 * current text style and hands it to pageControl.editBubbleTag.
 */
package com.belrazo.binder.ui.annotation.pageview.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.annotation.element.AudioBubbleElement;
import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.util.Log;

/**
 * a drawer to draw an audio bubble.
 * 1. show the background and the tag.
 * 2. rotate
 * 3. move
 */
public class AudioBubbleDrawer extends AbstractDrawer<AudioBubbleElement> {

    /**
     * Position of the most recent press, passed to updateBackground as the anchor.
     */
    private PointF downPoint = new PointF();
    /**
     * An x of -1 means no press has yet landed on the element, so there is no reference point for
     * dragging.
     */
    private PointF lastPoint = new PointF(-1, -1);
    private PointF clickPoint = new PointF();
    private boolean dragging = false;

    @Override
    public void draw(Canvas canvas) {
        if (element != null) {
            element.draw(canvas);
        }
    }

    @Override
    public void setElement(SvgElement element) {
        super.setElement(element);
        // Marks the bubble as being dragged, so a release that comes before the next press is not
        // treated as a tap that opens the tag editor.
        dragging = true;
    }

    /**
     * The first call creates the element at the origin with the prepared label and the current
     * style. Later calls re-prepare and relabel only when the new width or height differs from the
     * element's current tag data, and they report the element's unique id through onTextChanged.
     */
    public void updateBubble2(BubbleTagData data, String fileName, int width, int height) {
        Log.d("AudioBubbleDrawer", "updateBubble() called with: bubbleTagData = [" + data + "], backgroundFileName = [" + fileName + "], width = [" + width + "], height = [" + height + "]");
        if(element == null) {
            element = new AudioBubbleElement();
            data.prepare();
            element.setLabel(data.label);
            applyStyle(element);
            element.setPosition(new PointF(0, 0));
        } else {
            BubbleTagData old = element.getTagData();
            if(old.width != data.width || old.height != data.height) {
                data.prepare();
                selectCallback.onTextChanged(element.getUniqueId());
                element.setLabel(data.label);
            }
        }

        element.updateBackground(fileName, downPoint, width, height);

        // The element must have an ImageElement child after updateBackground; the tag is placed
        // relative to that child's centre.
        ImageElement img = (ImageElement) element.findChild(ImageElement.class);
        PointF center = new PointF(img.getX()+img.getWidth()/2, img.getY()+img.getHeight()/2);
        // A left tag gets the width minus 40 with the full height, for example 300 becomes 260. A
        // tag that is neither left nor right gets 0 by 0. A right-only tag is not updated here.
        if(data.isLeft) {
            element.updateTag(data, center, width - 40, height);
        }
        if(!data.isLeft && !data.isRight) {
            element.updateTag(data, center, 0, 0);
        }
        element.setHidden(data.hidden);
    }

    @Override
    public boolean hasElement() {
        return element != null;
    }

    @Override
    public boolean rotate(int degree) {
        // Subtracts from the current rotation, so a rotation of 30 turned by 10 becomes 20; an
        // element must already exist.
        element.setRotation(element.getRotation()-degree);
        return true;
    }

    @Override
    public boolean scale(float scale, float scale1, float scale2, float docscale) {
        // Only the first argument is used, and it becomes the element's width.
        element.setWidth(scale);
        return true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        touchResult.handled = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // handled reflects only whether the press is inside the screen bounds; downPoint
                // is recorded for every press.
                touchResult.handled = isInside(event);
                setPointFromEvent(downPoint, event);
                // A press on the bubble locks it, starts a drag and stores the drag reference
                // point.
                if(element != null && element.getBounds().contains(event.getX(), event.getY())) {
                    element.setLocked(true);
                    dragging = true;
                    touchResult.selected = true;
                    updateBounds();
                    setPointFromEvent(lastPoint, event);
                } else {
                    dragging = false;
                    touchResult.selected = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(dragging && event.getPointerCount() == 1) {
                    // With no reference point yet, the move is skipped and the result is returned
                    // unchanged.
                    if(lastPoint.x == -1) {
                        return touchResult;
                    }
                    // Moves by the delta from the previous point; a previous point of (100,100)
                    // and an event at (110,95) move the bubble by (10,-5).
                    element.moveElement(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                    setPointFromEvent(lastPoint, event);
                    touchResult.selected = false;
                    updateBounds();
                }

                break;
            case MotionEvent.ACTION_UP:
                // Releasing off the bubble ends the current draw.
                if(element != null && !element.getBounds().contains(event.getX(), event.getY())) {
                    drawCallback.finishDraw();
                }

                if(isInside(event) && !dragging) {
                    clickPoint.x = event.getX();
                    clickPoint.y = event.getY();
                    selectCallback.isHit(event.getX(), event.getY());
                }
                // Because && binds tighter than ||, the editor opens when no bubble exists, or
                // when the release is off the bubble and no drag was under way.
                if(element == null || !element.getBounds().contains(event.getX(), event.getY()) && !dragging) {
                    BubbleTagData data = new BubbleTagData(true);
                    // With no text style supplied, a default is created here: black text, null
                    // background and font size 50.
                    if(textTagData == null) {
                        textTagData = new TextTagData();
                        textTagData.fontColor = Color.BLACK;
                        textTagData.backgroundColor = null;
                        textTagData.fontSize = 50;
                    }
                    if(textTagData != null) {
                        data.text = textTagData.text;
                        // The alignment is always centre, whatever the text style says.
                        data.alignment = "center";
                        data.fontName = textTagData.fontFamily;
                        data.fontStyle = textTagData.fontStyle;
                        data.backgroundColor = textTagData.backgroundColor;
                        data.lineHeight = textTagData.lineHeight;
                        data.textColor = textTagData.fontColor;
                        data.fontSize = textTagData.fontSize;
                    }
                    pageControl.editBubbleTag(data);
                }

                // The result stays selected whenever a bubble exists.
                if(element != null) touchResult.selected =true;
                break;
            default:
                break;
        }
        return touchResult;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

}
