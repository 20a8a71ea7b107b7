/*
 * A SwipeRefreshLayout that sets blue, green and yellow progress colors when built from XML.
 */
package com.jaldavel.android;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class AndroMoneySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Subtracting 0x1000000 from the parsed RGB wraps into a fully opaque ARGB int: 0x2196f3 -
     * 0x1000000 gives 0xFF2196F3.
     */
    private static final int COLOR_BLUE = Integer.parseInt("2196f3", 16) - 16777216;
    private static final int COLOR_GREEN = Integer.parseInt("4caf50", 16) - 16777216;
    private static final int COLOR_YELLOW = Integer.parseInt("ffeb3b", 16) - 16777216;

    public AndroMoneySwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            // add arrow colors
            setColorSchemeColors(
                    COLOR_BLUE,
                    COLOR_GREEN,
                    COLOR_YELLOW
            );
        }
    }

}
