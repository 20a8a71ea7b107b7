/*
 * Sets per-cell offsets in a grid so that gaps between columns are equal. Each cell in column c
 * takes a share of the spacing, split so that neighbouring right and left offsets add up to one
 * full spacing.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid with spanCount columns; on the outer edges too when
 * includeEdge is set.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spacing, int spanCount) {
        // This constructor takes spacing first but passes spanCount first, because the
        // three-argument form expects that order.
        this(spanCount, spacing, false);
    }

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        if (includeEdge) {
            // Example with spacing 12 and 3 columns: the left/right offsets are 12/4, 8/8 and
            // 4/12, so each inner gap is 4+8 or 8+4 = 12, and each outer edge is 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top edge; every cell adds bottom spacing, which separates
            // the rows.
            outRect.top = position < spanCount ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // With spacing 12 and 3 columns, the offsets are 0/8, 4/4 and 8/0: the outer edges are
            // 0 and the inner gaps are 12. Rows after the first get 12 on top.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = position >= spanCount ? spacing : 0;
        }
    }
}
