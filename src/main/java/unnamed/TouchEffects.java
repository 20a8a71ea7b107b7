/*
 * Attaches touch listeners that give views visual press feedback. Each listener changes the look
 * on ACTION_DOWN, restores it on ACTION_UP or ACTION_CANCEL, and returns false so the view still
 * handles the touch itself. The dim, brighten, tint and image-button listeners are single static
 * instances with no per-view state, so the attach methods just install them. attachPressFeedback
 * and attachPressImage build a new listener per call that remembers the original look. The
 * background effects use a 4x5 ColorMatrixColorFilter, where each output channel is a weighted sum
 * of R, G, B and A plus the last-column offset.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

public class TouchEffects {

	/**
	 * A matrix that darkens or reduces brightness.
	 */
	public static final float dimMatrix[] = new float[] { 
		0.3f, 0, 0, 0,	2,
		0, 0.3f, 0, 0, 2, 
		0, 0, 0.3f, 0,	2, 
		0, 0, 0, 1, 0 };

	/**
	 * Identity matrix that just maps color 1:1 to transformed colors
	 */
	public static final float identityMatrix[] = new float[] { 
		1, 0, 0, 0, 0,
		0, 1, 0, 0, 0,
		0, 0, 1, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * One instance is shared by every view passed to attachDimTouch; it acts only on the touched
	 * view's own background.
	 */
	public static final OnTouchListener dimOnTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// dimMatrix scales each color channel by 0.3, adds 2 and keeps alpha, so a red of 200
			// becomes 62 while the view is pressed.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				dimView(v);

			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				restoreView(v);
			}
			// Returning false leaves the event unconsumed, so the view's own press and click
			// handling still runs.
			return false;
		}
	};
	
	/**
	 * Requires a non-null background. The filter is set on the drawable, and the same drawable is
	 * then passed back to the view.
	 */
	static void dimView(View view){
		view.getBackground().setColorFilter(new ColorMatrixColorFilter(dimMatrix));
		view.setBackgroundDrawable(view.getBackground());
	}
	static void restoreView(View view){
		view.getBackground().setColorFilter(new ColorMatrixColorFilter(identityMatrix));
		view.setBackgroundDrawable(view.getBackground());
	}
	
	/**
	 * Attaches a button tap dim effect to any given view.
	 * <br><code>Button button = (Button)findViewById(R.id.mybutton);
	 * TouchEffects.attachDimTouch(button);</code>
	 * button will be dimmed each time when tapped
	 * 
	 * @param view
	 *            the view to attach the effect to.
	 */
	public static final void attachDimTouch(final View view) {
		view.setOnTouchListener(dimOnTouchListener);
	}

	public static final OnTouchListener brightenOnTouchListener = new OnTouchListener() {
		/**
		 * A matrix that brightens
		 */
		public final  float brightenMatrix[] = new float[] { 
			1.7f, 0, 0, 0, 100,
			0, 1.7f, 0, 0, 100, 
			0, 0, 1.7f, 0, 100, 
			0, 0, 0, 1, 0 };
		/**
		 * Identity matrix that just maps color 1:1 to transformed colors
		 */
		public final  float identityMatrix[] = new float[] { 
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0};

		public boolean onTouch(final View v, final MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// brightenMatrix multiplies RGB by 1.7 and adds 100. A channel of 100 becomes 270
				// and is clamped to 255, so mid tones wash toward white.
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(brightenMatrix));
				v.setBackgroundDrawable(v.getBackground());

			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(identityMatrix));
				v.setBackgroundDrawable(v.getBackground());
			}
			return false;
		}
	};
	
	public static final OnTouchListener tintOnTouchListener = new OnTouchListener() {
		/**
		 * A matrix that replaces the color with a fixed tint
		 */
		public final  float tintMatrix[] = new float[] { 
			0, 0, 0, 0, 0x85,
			0, 0, 0, 0, 0xd3, 
			0, 0, 0, 0, 0xef, 
			0, 0, 0, 1, 0 };
		/**
		 * Identity matrix that just maps color 1:1 to transformed colors
		 */
		public final  float identityMatrix[] = new float[] { 
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0};

		public boolean onTouch(final View v, final MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// tintMatrix has zero RGB multipliers, so every pixel takes the last-column
				// offsets as its color while keeping its alpha.
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(tintMatrix));
				v.setBackgroundDrawable(v.getBackground());

			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.getBackground().setColorFilter(new ColorMatrixColorFilter(identityMatrix));
				v.setBackgroundDrawable(v.getBackground());
			}
			return false;
		}
	};
	
	public static final void attachBrightenTouch(final View view) {
		view.setOnTouchListener(brightenOnTouchListener);
	}
	
	public static final void attachTintTouch(final View view) {
		view.setOnTouchListener(tintOnTouchListener);
	}

	/**
	 * Creates a imagebutton onclick effect, it change image color so it will be darkened. 
	 * <br><code>ImageButton lib_ImageButton=(ImageButton) dialog.findViewById(R.id.image1);
	 * lib_ImageButton.setOnTouchListener(TouchEffects.imageButtonOnTouchListener);</code>
	 */
	public static final OnTouchListener imageButtonOnTouchListener = new OnTouchListener() {
		/**
		 * Identity matrix that just maps color 1:1 to transformed colors
		 */
		public final  float identityMatrix[] = new float[] { 
			1, 0, 0, 0, 0,
			0, 1, 0, 0, 0,
			0, 0, 1, 0, 0,
			0, 0, 0, 1, 0};

		final public boolean onTouch(final View v, final MotionEvent event) {
			// Because of the cast, attaching this listener to anything other than an ImageButton
			// fails with a ClassCastException on the first touch.
			final ImageButton view = (ImageButton)v;
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// The int overload draws the opaque dark gray over the image's opaque pixels
				// (SRC_ATOP) and leaves transparent areas alone.
				view.setColorFilter(Color.argb(255, 30, 30, 30));

			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setColorFilter(new ColorMatrixColorFilter(identityMatrix));
			}
			return false;
		}
	};

	/**
	 * Creates a imagebutton onclick effect, it change image color so it will be darkened. 
	 * <br><code>ImageButton lib_ImageButton=(ImageButton) dialog.findViewById(R.id.image1);
	 * TouchEffects.attachImageButtonTouch(lib_ImageButton);</code>
	 * 
	 */
	public static final void attachImageButtonTouch(final View view) {
		view.setOnTouchListener(imageButtonOnTouchListener);
	}
	
	public static final void attachDefaultPressFeedback(final Button button){
		attachPressFeedback(button,Color.GRAY);
	}

	/**
	 * Creates a Button onclick effect, it shows white text on the given background color while pressed.
	 * <br><code>Button button = (Button)findViewById(R.id.mybutton);
	 * TouchEffects.attachPressFeedback(button,Color.GREEN);</code>
	 */
	public static final void attachPressFeedback(final Button button, final int color){
		// Each call builds its own listener, so the saved originals below belong to this button
		// alone.
		button.setOnTouchListener(new OnTouchListener() {
			// Captured on the first press only and reused afterwards, so on release the saved
			// background replaces any background set by other code after that press.
			Drawable originalBackground=null;
			public ColorStateList originalTextColors=null;
			double downX;
			double downY;
			public boolean onTouch(final View v, final MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					applyPressedAppearance();
					downX=event.getX();
					downY=event.getY();
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					restoreAppearance();
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// This is the straight-line distance from the down point. Dragging from (0,0)
					// to (6,8) gives exactly 10 and stays highlighted, while (9,9), about 12.7,
					// restores the normal look. Moving back toward the start does not
					// re-highlight.
					final double moveDistance=Math.sqrt((event.getX()-downX)*(event.getX()-downX)+(event.getY()-downY)*(event.getY()-downY));
					if( moveDistance>10) restoreAppearance();
				}
				return false;
			}
			void restoreAppearance(){
				// Only the default color of the saved ColorStateList is restored, so
				// state-specific text colors are not reinstated.
				button.setTextColor(originalTextColors.getDefaultColor());
				button.setBackgroundDrawable(originalBackground);
				button.invalidate();
			}
			void applyPressedAppearance(){
				if (originalTextColors==null) {
					originalTextColors = button.getTextColors();
				}
				button.setTextColor(Color.WHITE);
				if (originalBackground==null) {
					originalBackground = button.getBackground();
				}
				button.setBackgroundDrawable(new ColorDrawable(color));
				button.invalidate();
			}
		});
	}
	/**
	 * Touching touchView swaps the image shown by bindImageView, which may be another view. The
	 * image seen on the first press is saved once and put back on every release or cancel.
	 */
	public static void attachPressImage(final ImageView touchView, final ImageView bindImageView, final int resourceId){
		touchView.setOnTouchListener(new OnTouchListener() {
			public Drawable originalDrawable=null;
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (originalDrawable == null) {
						originalDrawable=bindImageView.getDrawable();
					}
					bindImageView.setImageResource(resourceId);
					bindImageView.invalidate();
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					bindImageView.setImageDrawable(originalDrawable);
					bindImageView.invalidate();
				}
				return false;
			}
		});
	}
}
