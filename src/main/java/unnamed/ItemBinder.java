/*
 * Row item contract: fills its view and attaches the given click handler.
 */
package unnamed;

import android.view.View;

/**
 * An item that fills its own row of a BaseRecyclerAdapter list and wires the row's taps to the
 * list's click handler.
 */
public interface ItemBinder {
    void bind(View view, Object clickHandler);
}
