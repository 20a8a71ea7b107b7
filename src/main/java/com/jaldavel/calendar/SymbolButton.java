/*
 * A Button that draws a chevron over its normal rendering for SymbolType.arrowLeft or arrowRight;
 * SymbolType.none draws nothing extra. The chevron is drawn with 2 dp rounded strokes, grey
 * normally and darker while pressed or focused. It sits in the button bounds, inset by 5 dp
 * horizontally and 4 dp vertically and then again by 15 dp and 10 dp.
 */
package com.jaldavel.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.widget.Button;

import unnamed.SymbolType;

public class SymbolButton extends Button {
	
	private Paint paint = new Paint();
	
	private RectF arrowBounds = new RectF(); 
	
	private RectF buttonBounds = new RectF();
	
	private SymbolType symbol = SymbolType.none;
	
	private float density = 1;

	/**
	 * The Context must be an Activity, because its window metrics supply the density used to scale
	 * the drawing.
	 */
	public SymbolButton(Context context, SymbolType aSymbol) {
		super(context);
		this.symbol = aSymbol;
	
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
	
		context.getResources().getDisplayMetrics();
		
		this.density = metrics.density;
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		this.paint.setAntiAlias(true);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		
		buttonBounds.set(0, 0, getWidth(), getHeight());
		
		float offset = 5 * this.density;
		buttonBounds.left += offset;
		buttonBounds.right -= offset;

		offset = 4 * this.density;
		buttonBounds.top += offset;
		buttonBounds.bottom -= offset;
		
		if(symbol != SymbolType.none){
			
			this.paint.setStrokeWidth(2*this.density);
			this.paint.setColor(0xFF999999);
			if(this.isPressed() || this.isFocused())
				this.paint.setColor(0xFF442200);
			
			arrowBounds.set(buttonBounds);
			// Example at density 2 for the 60 dp buttons in CalendarLayout: a 120 px width becomes
			// 100 px after the first inset and 40 px after this one. Each arm runs from the tip at
			// the vertical centre of the outer edge to 20 px inward, at the top and bottom.
			arrowBounds.inset(15 * density, 10 * density);
			
			if(symbol == SymbolType.arrowRight){
				
				canvas.drawLine(arrowBounds.right, arrowBounds.centerY(), arrowBounds.right - (10*density), arrowBounds.top, paint);
				canvas.drawLine(arrowBounds.right, arrowBounds.centerY(), arrowBounds.right - (10*density), arrowBounds.bottom, paint);
				
			}//arrowRight
			
			if(symbol == SymbolType.arrowLeft){
				
				canvas.drawLine(arrowBounds.left, arrowBounds.centerY(), arrowBounds.left + (10*density), arrowBounds.top, paint);
				canvas.drawLine(arrowBounds.left, arrowBounds.centerY(), arrowBounds.left + (10*density), arrowBounds.bottom, paint);
				
			}//arrowLeft
		}
		
	}//onDraw
	
}//SymbolButton
