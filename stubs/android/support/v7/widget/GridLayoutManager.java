// Stub: replaces the support library's GridLayoutManager for the RecyclerView stub beside it:
// it gives the number of items that RecyclerView lays side by side in a row.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {

    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }
}
