/*
 * Runs inside a GestureDetector of a TouchInterceptor and reaches the list's drag view and scratch
 * rectangle through the list's static accessors.
 */
package unnamed;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jaldavel.android.TouchInterceptor;

/**
 * Fling handling of a TouchInterceptor in remove mode 0: a fast fling to the right that ends past
 * two thirds of the dragged row ends the drag as a removal.
 */
public class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final TouchInterceptor list;

    public DragGestureListener(TouchInterceptor list) {
        this.list = list;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ImageView dragView = TouchInterceptor.getDragView(list);
        // Without a drag in progress the fling is not consumed and is left to other handlers.
        if (dragView == null) {
            return false;
        }
        // velocityX is in pixels per second, and a positive value means rightward.
        if (velocityX > 1000) {
            Rect r = TouchInterceptor.getTempRect(list);
            dragView.getDrawingRect(r);
            // Uses integer arithmetic: with r.right at 300 the limit is 200, so a fling ending at
            // x 250 removes the row.
            if (e2.getX() > r.right * 2 / 3) {
                TouchInterceptor.stopDrag(list);
                TouchInterceptor.resetChildren(list, true);
            }
        }
        // flinging while dragging has no other effect
        return true;
    }
}
