// Stub: replaces the obfuscated support-library RecyclerView (a = Adapter, w = ViewHolder,
// g = ItemDecoration, t = State): a scrolling column of rows that asks its adapter for a view
// holder per item and binds each; the rows are built again whenever the adapter reports a change,
// and the item decorations' offsets become each item's margins.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public abstract static class a {
        private RecyclerView recyclerView;

        /** getItemCount */
        public abstract int a();

        /** onCreateViewHolder */
        public abstract w b(ViewGroup parent, int viewType);

        /** onBindViewHolder */
        public abstract void a(w holder, int position);

        /** getItemViewType */
        public int b(int position) {
            return 0;
        }

        /** notifyDataSetChanged */
        public void e() {
            if (recyclerView != null) {
                recyclerView.bindItems();
            }
        }

        /** notifyItemInserted */
        public void c(int position) {
            e();
        }
    }

    public abstract static class w {
        public final View itemView;

        public w(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class g {
        /** getItemOffsets */
        public void a(Rect outRect, View view, RecyclerView parent, t state) {
            outRect.setEmpty();
        }
    }

    public static class t {
    }

    private final LinearLayout column;
    private final List<g> decorations = new ArrayList<>();
    private final t state = new t();
    private a adapter;
    private int spanCount = 1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** addItemDecoration */
    public void a(g decoration) {
        decorations.add(decoration);
        bindItems();
    }

    /** Every row is built anew on a change, so a fixed size changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        spanCount = Math.max(1, layoutManager.spanCount);
        bindItems();
    }

    public void setAdapter(a adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        bindItems();
    }

    private void bindItems() {
        column.removeAllViews();
        if (adapter == null) {
            return;
        }
        LinearLayout row = null;
        for (int position = 0; position < adapter.a(); position++) {
            w holder = adapter.b(column, adapter.b(position));
            adapter.a(holder, position);

            Rect offsets = new Rect();
            for (g decoration : decorations) {
                Rect outRect = new Rect();
                decoration.a(outRect, holder.itemView, this, state);
                offsets.left += outRect.left;
                offsets.top += outRect.top;
                offsets.right += outRect.right;
                offsets.bottom += outRect.bottom;
            }
            ViewGroup.LayoutParams given = holder.itemView.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    given != null ? given.height : LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(offsets.left, offsets.top, offsets.right, offsets.bottom);

            if (position % spanCount == 0) {
                row = new LinearLayout(getContext());
                column.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(holder.itemView, params);
        }
    }
}
