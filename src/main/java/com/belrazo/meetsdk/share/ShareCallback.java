/*
 * Declares the events a share session delivers to its host UI: viewport and data changes, added
 * annotations, page selection, remote users' pointers and strokes, pause and reset. It also lets
 * the share side read the current page and turn sharing and interactivity on or off.
 */
package com.belrazo.meetsdk.share;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.AnnotationType;

public interface ShareCallback {
    void onViewportChanged(boolean remote, RectF rect);

    void onReady();
    void onDataChanged(Object data);
    void onDataRemoved(Object data);
    void onAnnotationAdded(RectF boundRect, AnnotationType type, boolean needScroll);

    void onPageSelected(Page page);

    Page getCurrentPage();

    void setSharing(boolean sharing);

    void onUserChanged(String newUserId);
    void onPointerMove(String userId, long x, long y);

    void setInteractive(boolean enable);

    void onStrokeReceived(String userId, int remotePageNo, long remoteFileId);

    void onPause();

    void onReset();
}
