/*
 * A seek bar that can run right to left by mirroring both its drawing and its touch input on the
 * same flag, so what is drawn and where touches land stay in step.
 */
package com.jaldavel.finance.comic;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class ComicSeekBar extends AppCompatSeekBar
{
   private boolean rtl = false;

   public ComicSeekBar(Context context) {
      super(context);
      }

   public ComicSeekBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      }

   public ComicSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      }

   @Override
   public void onDraw(Canvas c) {
      if (rtl) {
         float cx = getWidth() / 2.0f;
         float cy = getHeight() / 2.0f;
         // Flips the canvas about the view centre, so the whole bar draws right to left.
         c.scale(-1, 1, cx, cy);
         }

      super.onDraw(c);
      }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // mirror the x axis when reversed
      if (rtl) {
         // Example: with width 400, a touch at x 100 becomes 300, matching the mirrored drawing.
         event.setLocation(getWidth() - event.getX(), event.getY());
         }
      return super.onTouchEvent(event);
      }

   /**
    * Enable reversed axis
    */
   public void setReverse(boolean reverse) {
      rtl = reverse;
      }
   }
