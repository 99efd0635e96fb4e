/*
 * Adds a fixed gap, read once from a dimension resource, below each RecyclerView item.
 */
package com.lormezo.manager.ui.list;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormezo.resources.R;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public SpacingDecoration(Context context) {
        // The margin is kept in whole pixels, as converted by getDimensionPixelSize.
        margin = context.getResources().getDimensionPixelSize(R.dimen.main_item_margin);
    }

    // Adds the item margin below every item
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, margin);
    }
}
