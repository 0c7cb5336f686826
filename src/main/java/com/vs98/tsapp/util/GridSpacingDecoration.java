/*
 * Gives every RecyclerView item the same inset on all four sides, so two neighbouring items end up
 * 2 × space apart.
 */
package com.vs98.tsapp.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A 2 dp gap around each cell of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSpacingDecoration(Context context) {
        // The 2 dp are converted once from the display density and the cast truncates: at density
        // 3.0 that is 6 px, and at 1.33 it is 2.66, which becomes 2 px.
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
