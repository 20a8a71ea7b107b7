/*
 * Draws four blue L-shaped corner marks with an 8-pixel stroke at the corners of the view's box.
 * Each arm is a quarter of the view's height long. The path is built once, on the first draw, from
 * sizes captured in onMeasure, and then reused.
 */
package com.jaldavel.barcodereader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MySquareCornerView extends View {

    private Path cornerPath;
    private final Paint cornerPaint = new Paint();
    private int viewWidth;
    private int viewHeight;
    private int cornerLength;
    private int originX;
    private int originY;

    public MySquareCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerPaint.setColor(Color.parseColor("#2196F3"));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight give the laid-out size, not the measured one. A 400x300 view
        // gives a corner length of 75.
        viewWidth = getWidth();
        viewHeight = getHeight();
        originX = 0;
        originY = 0;
        cornerLength = viewHeight / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built only on the first draw, so later size changes keep the old path.
        if (cornerPath == null) {
            measure(0, 0);
            buildCornerPath();
        }

        canvas.drawPath(cornerPath, cornerPaint);
    }

    private void buildCornerPath() {
        cornerPath = new Path();
        // With 400x300 and corner 75, top-left runs (0,75) to (0,0) to (75,0), and top-right runs
        // (325,0) to (400,0) to (400,75).
        cornerPath.moveTo(originX, originY + cornerLength);
        cornerPath.lineTo(originX, originY);
        cornerPath.lineTo(originX + cornerLength, originY);

        cornerPath.moveTo(originX + viewWidth - cornerLength, originY);
        cornerPath.lineTo(originX + viewWidth, originY);
        cornerPath.lineTo(originX + viewWidth, originY + cornerLength);

        cornerPath.moveTo(originX + viewWidth, originY + viewHeight - cornerLength);
        cornerPath.lineTo(originX + viewWidth, originY + viewHeight);
        cornerPath.lineTo(originX + viewWidth - cornerLength, originY + viewHeight);

        cornerPath.moveTo(originX + cornerLength, originY + viewHeight);
        cornerPath.lineTo(originX, originY + viewHeight);
        cornerPath.lineTo(originX, originY + viewHeight - cornerLength);
    }
}
