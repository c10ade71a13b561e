/*
 * Draws a white circular progress indicator sized from the display width minus a fixed margin, not
 * from the view's own measured size. Callers pick the drawing mode with displayTypeFull and the
 * filled fraction with blinkRedraw. Each setter stores its value and requests a redraw, and onDraw
 * reads that stored state. The centre, radius and arc bounds are computed once, during field
 * initialization, and never change afterwards.
 */
package com.selderen.emitlibrary.CustomWidgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.selderen.emitlibrary.R;

/**
 * Circular progress view sized from the screen width minus a side margin.
 */
public class CustomViewPhone extends View {
	private boolean blinkDraw, fullCircleDraw;
	private float percentDraw;

	/**
	 * Both centre coordinates come from the width, so the drawing fits a square. strokeWidth must
	 * be declared first because radius reads it. Example: a 1080-pixel display at density 3 has a
	 * 240-pixel margin, giving width 840, centre 420 and radius 395.
	 */
	int strokeWidth = 25, centerX = this.getScreenWidth() / 2, centerY = this.getScreenWidth() / 2, radius = this.getScreenWidth() / 2 -strokeWidth;
	Paint paint = new Paint();
	/**
	 * Arc bounds built from the values above, so the field declaration order matters.
	 */
	RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);;

	public CustomViewPhone(Context context) {
		super(context);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(null);
	}

	public CustomViewPhone(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	public CustomViewPhone(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	public CustomViewPhone(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
	}

	/**
	 * percent is a fraction, where 1 gives a full 360-degree sweep. When type is true, 4 degrees
	 * are added, so 0.5 sweeps 184 instead of 180. invalidate must run on the UI thread, while
	 * postInvalidate queues the redraw from any thread.
	 */
	public void blinkRedraw(boolean type, float percent){
		blinkDraw = type;
		percentDraw = percent;
		invalidate();
		postInvalidate();
	}

	/**
	 * Chooses which of the two onDraw branches runs.
	 */
	public void displayTypeFull(boolean type){
		fullCircleDraw = type;
		invalidate();
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Full mode draws a white ring of strokeWidth, then a filled white wedge from the top (-90
		// degrees) sweeping clockwise.
		if(fullCircleDraw) {
			paint.setColor(getResources().getColor(R.color.colourWhite));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setAntiAlias(true);

			canvas.drawCircle(centerX, centerY, radius, paint);

			paint.setStyle(Paint.Style.FILL);
			if (blinkDraw) {
				canvas.drawArc(rectF, -90, ((int) ((percentDraw * 360f) + 4f)), true, paint);
			} else {
				canvas.drawArc(rectF, -90, ((int) (percentDraw * 360f)), true, paint);
			}
		}
		else{
			// Otherwise a 5-pixel white wedge outline is drawn, then a black disc last so it
			// covers most of the wedge's radial edges and leaves the outer arc.
			paint.setColor(getResources().getColor(R.color.colourWhite));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);

			if (blinkDraw) {
				canvas.drawArc(rectF, -90, ((int) ((percentDraw * 360f) + 4f)), true, paint);
			} else {
				canvas.drawArc(rectF, -90, ((int) (percentDraw * 360f)), true, paint);
			}

			paint.setColor(getResources().getColor(R.color.colourBlack));
			paint.setStyle(Paint.Style.FILL);

			canvas.drawCircle(centerX, centerY, radius - strokeWidth/2f, paint);
		}
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels - getMarginPixel();
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels - getMarginPixel();
	}

	/**
	 * The 40 dp margin is doubled to cover both sides, so density 2 yields 160 pixels.
	 */
	public static int getMarginPixel() {
		int marginDP = 40;

		float logicalDensity = Resources.getSystem().getDisplayMetrics().density;
		int px = Math.round(marginDP * logicalDensity * 2);
		return px;
	}

}
