/*
 * A Gallery that by default turns each fling into one D-pad key press, so a fling moves one item
 * instead of scrolling freely; with the flag off it uses a normal fling with the horizontal
 * velocity fixed at 10. Every touch also reaches onTouchEvent before normal dispatch.
 */
package com.jaldavel.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ClickableGallery extends Gallery {
    
    public ClickableGallery(Context context) {
            super(context);
    }

    public ClickableGallery(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public ClickableGallery(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }

    boolean flingToKeys = true;
    int position = 0;
    
    public void setFlingFlag(boolean flingToKeys)
    {
    	this.flingToKeys = flingToKeys;
    }
    
    private boolean isForwardSwipe(MotionEvent e1, MotionEvent e2)
    {
    	return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	boolean result = true;
    	
    	if (flingToKeys)
    	{
	    		// A rightward drag sends DPAD_LEFT, the previous item; a leftward drag sends
	    		// DPAD_RIGHT, the next.
	    		int keyCode = isForwardSwipe(e1,e2)?KeyEvent.KEYCODE_DPAD_LEFT:KeyEvent.KEYCODE_DPAD_RIGHT;
	    		onKeyDown(keyCode, null);
    	}    		
    	else
    		result = super.onFling(e1, e2, 10, velocityY);
    	
        return result;
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
        onTouchEvent(me);
        boolean b = super.dispatchTouchEvent(me);
        return b;
	}
}
