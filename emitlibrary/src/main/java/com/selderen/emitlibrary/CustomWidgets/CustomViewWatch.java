/*
 * Draws a white circular progress indicator sized from the full display width rather than the
 * view's measured size. displayTypeFull chooses between a ring with a filled wedge and an outlined
 * arc on a black disc. blinkRedraw sets the filled fraction. Both setters store their values and
 * request a redraw that onDraw renders. The geometry is fixed when the fields initialize.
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
 * Circular progress view sized from the full screen width.
 */
public class CustomViewWatch extends View {
	private boolean blinkDraw, fullCircleDraw;
	private float percentDraw;

	/**
	 * radius leaves room for the stroke plus 10 pixels, using integer division. Example: a
	 * 400-pixel width gives centre 200 and radius (400-25-10)/2 = 182.
	 */
	int strokeWidth = 25, centerX = getScreenWidth() / 2, centerY = getScreenWidth() / 2, radius = (getScreenWidth() -strokeWidth - 10)/2;
	Paint paint = new Paint();
	RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);;

	public CustomViewWatch(final Context context) {
		super(context);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(null);
	}

	public CustomViewWatch(final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	public CustomViewWatch(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	public CustomViewWatch(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		blinkDraw = false;
		percentDraw = 0f;
		fullCircleDraw = false;
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
	}

	/**
	 * A fraction of 1 means 360 degrees. A true type adds 4 degrees, so 0.25 sweeps 94.
	 * postInvalidate also works off the UI thread.
	 */
	public void blinkRedraw(boolean type, float percent){
		blinkDraw = type;
		percentDraw = percent;
		invalidate();
		postInvalidate();
	}

	public void displayTypeFull(boolean type){
		fullCircleDraw = type;
		invalidate();
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Full mode strokes the ring first, then switches the same paint to FILL for a wedge
		// starting at the top.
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
			// Outline mode: the black disc, at radius minus half the stroke, is painted over the
			// wedge and hides its inner part.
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

	/**
	 * Raw display width in pixels, with no margin removed.
	 */
	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

}
