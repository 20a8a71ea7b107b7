/*
 * A camera overlay view that strokes four white corner brackets around a centered rectangle, as a
 * scan guide. setCameraInfo rebuilds the bracket path from the view's current size, and onDraw
 * strokes it. Both hold the same lock, so a draw never sees a half-built path. Until setCameraInfo
 * runs, path is null and nothing is drawn, so it belongs after layout, when the view has a nonzero
 * size.
 */
package com.jaldavel.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T> extends View {
	private final Object lock = new Object();
	private Set<T> graphics = new HashSet<>();
	private Paint paint;
	private Path path;
	
	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.0f);
	}
	
	public void clearGraphics() {
		synchronized (lock) {
			graphics.clear();
		}
		postInvalidate();
	}
	
	/**
	 * Returns a Vector copy made under the lock, so callers can iterate it while another thread
	 * clears the set.
	 */
	public List<T> getGraphics() {
		synchronized (lock) {
			return new Vector<>(graphics);
		}
	}
	
	public void setCameraInfo(int previewWidth, int previewHeight, int widthPixels) {
		synchronized (lock) {
			// View面積における比率でパスを算出
			int width = (int) (this.getWidth() * 0.75f);
			int height = (int) (width * 0.75f);
			int x = (this.getWidth() - width) / 2;
			int y = (this.getHeight() - height) / 2;
			int line = height / 4;
			path = new Path();
			path.moveTo(x, y + line);
			path.lineTo(x, y);
			path.lineTo(x + line, y);
			path.moveTo(x + width - line, y);
			path.lineTo(x + width, y);
			path.lineTo(x + width, y + line);
			path.moveTo(x + width, y + height - line);
			path.lineTo(x + width, y + height);
			path.lineTo(x + width - line, y + height);
			path.moveTo(x + line, y + height);
			path.lineTo(x, y + height);
			path.lineTo(x, y + height - line);
		}
		postInvalidate();
	}
	
	// 描画
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			if (path != null) {
				canvas.drawPath(path, paint);
			}
		}
	}
}
