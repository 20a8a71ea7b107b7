/*
 * A RecyclerView for comic pages that first offers each intercepted drag to the image view of the
 * first visible page and turns confirmed single taps into a click callback. Each intercepted event
 * feeds a GestureDetector, whose GestureForwarder passes tap callbacks to doubleTapListener. The
 * movement since the previous event then goes to the page along the LinearLayoutManager's
 * orientation. Scrolling is allowed only along that orientation.
 */
package com.jaldavel.finance.comic;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;

public class ComicRecyclerView extends RecyclerView
{
   private View.OnClickListener                 clickListener;
   private GestureDetector.OnDoubleTapListener  doubleTapListener;
   private GestureDetector                      gestureDetector;
   /**
    * Position of the previous intercepted event; it starts at (0,0), so the first delta is
    * measured from the origin.
    */
   private PointF                               lastTouch = new PointF();

   public ComicRecyclerView(Context context) {
      super(context);
      initGestures(context);
      }

   public ComicRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initGestures(context);
      }

   private void initGestures(Context c) {
      gestureDetector = new GestureDetector(c, new GestureForwarder());
      // Assigned after the detector is built, which works because GestureForwarder reads this
      // field only when a gesture fires.
      doubleTapListener = new GestureDetector.OnDoubleTapListener() {
         @Override
         public boolean onSingleTapConfirmed(MotionEvent e) {
            if (clickListener != null) {
               clickListener.onClick(ComicRecyclerView.this);
               }
            // The click has already been delivered with this list as its view; false reports the
            // tap as not handled.
            return false;
            }

         @Override
         public boolean onDoubleTap(MotionEvent e) {
            return false;
            }

         @Override
         public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
            }
         };
      }

   /**
    * Only one listener is kept: a later call replaces it, and null stops tap callbacks.
    */
   public void setMyOnClickListener(View.OnClickListener listener) {
      clickListener = listener;
      }

   /**
    * Lets the image view of the current page consume the drag along the
    * list's orientation before the list itself intercepts it.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent e) {
      // Every event reaches the detector, even when the list then declines to intercept, so taps
      // are still recognised.
      gestureDetector.onTouchEvent(e);

      PointF touch = new PointF(e.getX(), e.getY());
      // Example: previous y 300 and current y 280 give deltaY -20, which is truncated to int when
      // passed on.
      float deltaY = touch.y - lastTouch.y;
      float deltaX = touch.x - lastTouch.x;
      lastTouch.set(touch.x, touch.y);

      LinearLayoutManager llm = (LinearLayoutManager) ComicRecyclerView.this.getLayoutManager();
      if (llm != null) {
         // Only the first visible page is asked; if its holder is not bound, the list intercepts
         // as usual.
         ViewHolder vh  = ComicRecyclerView.this.findViewHolderForAdapterPosition(llm.findFirstVisibleItemPosition());
         if (vh != null) {
            ComicImageView civ = (ComicImageView) vh.itemView.findViewById(R.id.item_comic_page_iv);
            if (llm.getOrientation() == LinearLayoutManager.VERTICAL) {
               // When the image view reports that it takes the drag, false keeps the list from
               // intercepting, so the event stays with the page.
               if (civ.consumesDrag((int) deltaY, e, true))
                  return false;
               }
            else if (llm.getOrientation() == LinearLayoutManager.HORIZONTAL) {
               // The x delta is negated, so moving from x 100 to 130 passes -30; the false flag
               // marks the horizontal case.
               if (civ.consumesDrag((int) -deltaX, e, false))
                  return false;
               }
            }
         }
      return super.onInterceptTouchEvent(e);
      }

   /**
    * Only scrolls horizontally when the layout manager is horizontal.
    */
   @Override
   public boolean canScrollHorizontally(int direction) {
      LinearLayoutManager llm = (LinearLayoutManager) ComicRecyclerView.this.getLayoutManager();

      return llm.getOrientation() == LinearLayoutManager.HORIZONTAL && super.canScrollHorizontally(direction);
      }

   /**
    * Only scrolls vertically when the layout manager is vertical.
    */
   @Override
   public boolean canScrollVertically(int direction) {
      LinearLayoutManager llm = (LinearLayoutManager) ComicRecyclerView.this.getLayoutManager();

      return llm.getOrientation() == LinearLayoutManager.VERTICAL && super.canScrollVertically(direction);
      }

   /**
    * Forwards only the three double-tap callbacks; other gestures keep the SimpleOnGestureListener
    * defaults.
    */
   class GestureForwarder extends GestureDetector.SimpleOnGestureListener
   {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
         return doubleTapListener.onSingleTapConfirmed(e);
         }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
         return doubleTapListener.onDoubleTap(e);
         }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
         return doubleTapListener.onDoubleTapEvent(e);
         }
      }
   }
