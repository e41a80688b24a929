/*
 * Gesture, key and sizing callbacks implemented by both BackgroundLayer and DrawLayer. The boolean
 * input methods return whether the layer acted on the input, and MatrixListener receives the
 * background's combined matrix.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

public interface GestureHandler {

    boolean onKeyPressed(int keyCode);

    boolean onDoubleTap(float v, float v1);

    boolean scaleTo2(float scaleFactor, float focusX, float focusY, float deltaFactor);

    boolean isTouchable(float x, float y);

    void onTouchEnd();

    void setViewSize(float width, float height);

    void onDrawStart();

    public boolean scrollBy(float distanceX, float distanceY);

    public static interface MatrixListener {
        void applyMatrix(Matrix matrix);
    }

}
