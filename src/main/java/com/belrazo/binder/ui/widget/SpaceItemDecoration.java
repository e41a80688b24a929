/*
 * Converts the three dimension resources to pixel sizes once, in the constructor. It then gives
 * every item the same side insets and splits the vertical gap between neighbours.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around each item of a RecyclerView, given as dimension resources: horizontal gap,
 * vertical gap and the outer edge.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int edge;

    public SpaceItemDecoration(Context context, int horizontalRes, int verticalRes, int edgeRes) {
        horizontal = context.getResources().getDimensionPixelSize(horizontalRes);
        vertical = context.getResources().getDimensionPixelSize(verticalRes);
        edge = context.getResources().getDimensionPixelSize(edgeRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.left = edge;
        outRect.right = edge;
        // Only the first item gets the edge on top. Every item gets half the gap below, so with
        // vertical at 16px, two neighbours sit 8 + 8 = 16px apart.
        outRect.top = position == 0 ? edge : vertical / 2;
        outRect.bottom = vertical / 2;
        if (horizontal > 0 && position > 0) {
            outRect.left = Math.max(edge, horizontal / 2);
        }
    }
}
