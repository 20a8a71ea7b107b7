/*
 * ListView subclass that lets the user drag rows to a new position and, in some modes, swipe them
 * away. A press near a row's left edge in onInterceptTouchEvent copies that row into a bitmap
 * shown in a floating window. onTouchEvent then moves that window, computes the target position,
 * resizes rows to open a gap and auto-scrolls near the edges; on release, cleanupDrag removes the
 * window and adjustChildren restores the rows. removeMode, read from preferences or set to 2 by
 * setTrashcan, decides whether the copy follows x, fades sideways or is driven by a gesture
 * detector, and static accessors expose drag state to outside helpers.
 */
package com.jaldavel.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import unnamed.DragGestureListener;
import unnamed.DragDropCallback;

public class TouchInterceptor extends ListView {

	public static ImageView getDragView(TouchInterceptor o){
		return o.dragView;
	}
	public static int getDragSrcPosition(TouchInterceptor o){
		return o.dragSrcPosition;
	}
	public static DragDropCallback getRemoveListener(TouchInterceptor o){
		return o.removeListener;
	}
	/**
	 * removeMode comes from the "deletemode" key of the "Music" preferences, -1 if absent; the row
	 * heights used while dragging come from dimension resources.
	 */
	public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
	    	removeMode = context.getSharedPreferences("Music", Context.MODE_PRIVATE)
                    .getInt("deletemode", -1);
                    
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Resources res = getResources();
        itemHeight = res.getDimensionPixelSize(R.dimen.normal_height);
        halfItemHeight = itemHeight / 2;
        expandedItemHeight = res.getDimensionPixelSize(R.dimen.expanded_height);
    }

	public static Rect getTempRect(TouchInterceptor o){
		return o.tempRect;
	}
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The gesture detector is created lazily on the first intercepted event, and only when a
        // remove listener exists and removeMode is 0.
        if (removeListener != null && gestureDetector == null) {
            if (removeMode == 0)
              gestureDetector = new GestureDetector(getContext(), new DragGestureListener(this));
        }
        // A drag can only start on ACTION_DOWN, and only when a drag or drop listener is set.
        if ((dragListener != null || dropListener != null) && event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int itemnum = pointToPosition(x, y);
            if (itemnum == INVALID_POSITION) {
                return super.onInterceptTouchEvent(event);
            }
            // Converts the adapter position to a child index, since getChildAt counts only visible
            // children.
            ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
            // These offsets keep the copy in the same spot under the finger: a touch at y 130 in a
            // row whose top is 100, with rawOffsetY 200, places the window at 130-30+200 = 300,
            // the row's screen top.
            touchOffsetX = x - item.getLeft();
            touchOffsetY = y - item.getTop();
            rawOffsetX = (int)event.getRawX() - x;
            rawOffsetY = (int)event.getRawY() - y;
            // Only a touch near the left edge of the item starts a drag
            if (x < 64) {
                item.setDrawingCacheEnabled(true);
                // Create a copy of the drawing cache so that it does not get recycled
                // by the framework when the list tries to clean up memory
                Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                // Clears any previous drag window and bitmap before new ones are made.
                cleanupDrag();
                windowParams = new WindowManager.LayoutParams();
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                windowParams.x = x - touchOffsetX + rawOffsetX;
                windowParams.y = y - touchOffsetY + rawOffsetY;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                // The floating window takes neither focus nor touches, so events keep reaching
                // this list.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                windowParams.format = PixelFormat.TRANSLUCENT;
                windowParams.windowAnimations = 0;
                Context context = getContext();
                ImageView v = new ImageView(context);
                
				 v.setBackgroundResource(R.drawable.iconmove);
                v.setPadding(0, 0, 0, 0);
                v.setImageBitmap(bitmap);
                dragBitmap = bitmap;
                mWindowManager = (WindowManager) context.getSystemService("window");
                mWindowManager.addView(v, windowParams);
                dragView = v;
                dragPosition = itemnum;
                dragSrcPosition = dragPosition;
                mHeight = getHeight();
                int touchSlop = this.touchSlop;
                // Scroll zones start just beyond the touch if it lies inside the outer thirds, so
                // a drag begun there does not scroll at once; height 900, y 100 and slop 16 give
                // upper = min(84, 300) = 84 and lower = max(116, 600) = 600.
                mUpperBound = Math.min(y - touchSlop, mHeight / 3);
                mLowerBound = Math.max(y + touchSlop, mHeight * 2 / 3);
                // Returning false does not intercept this down event; once dragView is set,
                // onTouchEvent runs the drag.
                return false;
            }
            // A press away from the left edge clears any leftover drag state.
            cleanupDrag();
        }
        return super.onInterceptTouchEvent(event);
    }
    // Positions above the list are resolved one item height lower, then moved up by one
    private int getItemPosition(int x, int y) {
        if (y < 0) {
            int pos = getItemPosition(x, y + itemHeight);
            // A result of 0 or -1 from the shifted point falls through to the normal scan.
            if (pos > 0) {
                return pos - 1;
            }
        }
        // Scans visible children from last to first and returns the adapter position of the first
        // whose hit rect holds the point, or -1 if none does.
        Rect frame = tempRect;
        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
            
            
        }
        return -1;
    }

    public static void resetChildren(TouchInterceptor o, boolean reset) {
        o.adjustChildren(true);
    }

    /**
     * Restores each child to normal height and visibility; when children run out it lays out once
     * more to pick up new ones, stopping when none appears or layout throws IllegalStateException.
     * With reset, it first reassigns the adapter and restores the first visible position and its
     * top offset so the rows rebuild without a jump.
     */
    private void adjustChildren(boolean reset) {
        for (int i = 0; ; i++) {
            View c = getChildAt(i);
            if (c == null) {
                if (reset) {
                    int firstPos = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(firstPos, top);
                }
                try {
                    layoutChildren();
                    c = getChildAt(i);
                } catch (IllegalStateException ise) {
                    c = null;
                }
                if (c == null) {
                    break;
                }
            }
            ViewGroup.LayoutParams layoutParams = c.getLayoutParams();
            layoutParams.height = itemHeight;
            c.setLayoutParams(layoutParams);
            c.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first, whether or not a drag is active.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = event.getAction(); 
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The rect is read before cleanupDrag removes the view; in removeMode 1, a
                    // release past three quarters of its width counts as removal, e.g. x above 300
                    // for width 400.
                    Rect r = tempRect;
                    dragView.getDrawingRect(r);
                    cleanupDrag();
                    if (removeMode == 1 && event.getX() > r.right * 3 / 4) {
                        if (removeListener != null) {
                            // no callback is made here
                            DragDropCallback listener = removeListener;
                            int from = dragSrcPosition;
                        }
                        // Removal resets the adapter, while a normal drop below only restores row
                        // sizes.
                        adjustChildren(true);
                    } else {
                    	
                        // Only a target from 0 to getCount()-1 counts as a drop.
                        if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
                            // no callback is made here
                            DragDropCallback listener = dropListener;
                            int from = dragSrcPosition;
                            int to = dragPosition;
                        }
                        adjustChildren(false);
                    }
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // In removeMode 1 the copy fades once past half its width, reaching 0 at its
                    // right edge; width 400 and x 300 give alpha 100/200 = 0.5.
                    if (removeMode == 1) {
                        int width = dragView.getWidth();
                        float alpha = 1.0f;
                        if (x > width / 2) {
                            alpha = (float)(width - x) / (width / 2);
                        }
                        windowParams.alpha = alpha;
                    }
                    // Modes 0 and 2 let the copy follow the finger sideways; other modes pin it to
                    // the left.
                    if (removeMode == 0 || removeMode == 2) {
                        windowParams.x = x - touchOffsetX + rawOffsetX;
                    } else {
                        windowParams.x = 0;
                    }
                    windowParams.y = y - touchOffsetY + rawOffsetY;
                    mWindowManager.updateViewLayout(dragView, windowParams);
                    // Level 2 in the bottom quarter of the list, 1 when moved right past a quarter
                    // of the drag width, otherwise 0.
                    if (trashcanDrawable != null) {
                        int width = dragView.getWidth();
                        if (y > getHeight() * 3 / 4) {
                            trashcanDrawable.setLevel(2);
                        } else if (width > 0 && x > width / 4) {
                            trashcanDrawable.setLevel(1);
                        } else {
                            trashcanDrawable.setLevel(0);
                        }
                    }
                    // Probes the point half a row above the dragged copy's top. A position at or
                    // above the source is bumped by one because the source row still holds its
                    // slot; a point above the list maps to 0, and -1 otherwise leaves the gap as
                    // it was.
                    int itemnum = getItemPosition(0, y - touchOffsetY - halfItemHeight);
                    if (itemnum >= 0) {
                        if (itemnum <= dragSrcPosition) {
                            itemnum += 1;
                        }
                    } else if (y - touchOffsetY - halfItemHeight < 0){
                        itemnum = 0;
                    }
                    if (itemnum >= 0) {
                        // Rows are re-laid out only on the first down or when the target changes.
                        if (action == MotionEvent.ACTION_DOWN || itemnum != dragPosition) {
                            if (dragListener != null) {
                                // no callback is made here
                                DragDropCallback listener = dragListener;
                                int from = dragPosition;
                            }
                            dragPosition = itemnum;
                            // itemnum becomes a child index; below the source it moves one further
                            // because the source row is collapsed, not removed.
                            itemnum -= getFirstVisiblePosition();
                            if (dragPosition > dragSrcPosition) {
                                itemnum++;
                            }
                            int headerViews = getHeaderViewsCount();
                            View movedView = getChildAt(dragSrcPosition - getFirstVisiblePosition());
                            for (int i = 0; ; i++) {
                                View c = getChildAt(i);
                                if (c == null) {
                                    break;
                                }
                                int height = itemHeight;
                                int visibility = View.VISIBLE;
                                // With a target among the headers, the first child after them gets
                                // the gap, or is hidden if it is the moved row.
                                if (dragPosition < headerViews && i == headerViews) {
                                    if (c.equals(movedView)) {
                                        visibility = View.INVISIBLE;
                                    } else {
                                        height = expandedItemHeight;
                                    }
                                } else if (c.equals(movedView)){
                                    if (dragPosition != dragSrcPosition && getPositionForView(c) != getCount()-1) {
                                        height = 1;
                                    } else {
                                        visibility = View.INVISIBLE;
                                    }
                                } else if (i == itemnum && dragPosition >= headerViews
                                        && dragPosition < getCount()-1) {
                                    height = expandedItemHeight;
                                } 
                                ViewGroup.LayoutParams params = c.getLayoutParams();
                                params.height = height;
                                c.setLayoutParams(params);
                                c.setVisibility(visibility);
                            }
                        }
                        int adjustment = 0;
                        // Once the finger reaches the middle area, the bounds relax from the
                        // touch-based values to the fixed thirds.
                        if (y >= mHeight / 3) {
                            mUpperBound = mHeight / 3;
                        }
                        if (y <= mHeight * 2 / 3) {
                            mLowerBound = mHeight * 2 / 3;
                        }
                        // Speed is 16 px beyond the midpoint of the lower zone, else 4, and 1 px
                        // at the list's end; with height 900 and lower bound 600, y 800 passes 750
                        // and scrolls 16. Upward it is -16 or -4, and 0 at the top once the first
                        // row is fully shown.
                        if (y > mLowerBound) {
                            // scroll the list up a bit
                            if (this.getLastVisiblePosition() < this.getCount() - 1) {
                                adjustment = y > (mHeight + mLowerBound) / 2 ? 16 : 4;
                            } else {
                                adjustment = 1;
                            }
                        } else if (y < mUpperBound) {
                            // scroll the list down a bit
                            adjustment = y < mUpperBound / 2 ? -16 : -4;
                            if (this.getFirstVisiblePosition() == 0 && this.getChildAt(0).getTop() >= this.getPaddingTop()) {
                                adjustment = 0;
                            }
                        }
                        if (adjustment != 0) {
                            smoothScrollBy(adjustment, 30);
                        }
                    }
                    break;
            }
            // The event is consumed during a drag, so ListView's own touch handling does not run.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public static void stopDrag(TouchInterceptor o) {
        o.cleanupDrag();
    }

    /**
     * Each step checks for null, so it can run with no drag in progress; it removes the floating
     * view, recycles the bitmap copy and resets the trashcan level.
     */
    private void cleanupDrag() {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService("window");
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        if (trashcanDrawable != null) {
            trashcanDrawable.setLevel(0);
        }
    }

    /**
     * A trashcan forces removeMode 2, overriding the preference value.
     */
    public void setTrashcan(Drawable trash) {
        trashcanDrawable = trash;
        removeMode = 2;
    }

    
    /**
     * Listeners are only stored; a non-null drag or drop listener is what enables dragging in the
     * touch methods.
     */
    public void setDragListener(DragDropCallback l) {
        dragListener = l;
    }

    
    public void setDropListener(DragDropCallback l) {
        dropListener = l;
    }

    
    public void setRemoveListener(DragDropCallback l) {
        removeListener = l;
    }

    
    private WindowManager.LayoutParams windowParams;
    /**
     * dragPosition is the current target and dragSrcPosition where the drag began, both as adapter
     * positions.
     */
    private int dragPosition;
    private int dragSrcPosition;
    private int touchOffsetX;
    private int touchOffsetY;
    private int rawOffsetX;
    private int rawOffsetY;
    private ImageView dragView;
    private GestureDetector gestureDetector;
    private DragDropCallback dragListener;
    private DragDropCallback dropListener;
    private DragDropCallback removeListener;
    /**
     * Auto-scroll thresholds in the list's own pixel coordinates.
     */
    private int mUpperBound;
    private int mLowerBound;
    private Bitmap dragBitmap;
    private int mHeight;
    private WindowManager mWindowManager;
    private int itemHeight;
    private int expandedItemHeight;
    private int halfItemHeight;
    private Drawable trashcanDrawable;
    /**
     * -1 until set from preferences or by setTrashcan; modes 0, 1 and 2 each change how dragging
     * behaves.
     */
    private int removeMode = -1;
    /**
     * One scratch rect, reused by hit testing and the release check rather than allocated per
     * call.
     */
    private Rect tempRect = new Rect();
    /**
     * System touch slop in pixels, used to keep the scroll zones clear of the first touch.
     */
    private final int touchSlop;
}
