package com.google.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Stand-in for the copied-in ZXing capture code's ViewfinderResultPointCallback (not served by a
 * registry), under the name the code uses: shows each possible code point on the viewfinder.
 */
public class a_2 implements ResultPointCallback {
    private final ViewfinderView viewfinderView;

    public a_2(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
