/*
 * An image view that reports whether it would scroll in a given direction itself, so the list
 * holding it can decide who handles a drag.
 */
package com.jaldavel.finance.comic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One page of the comic reader. The page is shown whole, fitted to its row, so it has nothing of
 * its own to pan and leaves every drag to the list.
 */
public class ComicImageView extends AppCompatImageView {

    public ComicImageView(Context context) {
        super(context);
    }

    public ComicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the page takes a drag of delta pixels along the list (vertical or not) itself.
     */
    public boolean consumesDrag(int delta, MotionEvent event, boolean vertical) {
        // A positive delta asks about scrolling down or right, a negative one up or left; the
        // event is not consulted.
        return vertical ? canScrollVertically(delta) : canScrollHorizontally(delta);
    }
}
