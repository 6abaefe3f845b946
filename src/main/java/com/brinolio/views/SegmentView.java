/*
 * Draws one decimal digit as a seven-segment figure. The constructor builds seven segment outlines
 * on a 10 by 18 unit grid. onLayout scales them into scaledPaths to fit the view, and onDraw
 * paints each one lit or unlit according to the digit's bit mask. setValue stores the digit and
 * requests a redraw; values outside 0 to 9 clear it, so every segment is unlit.
 */
package com.brinolio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Seven-segment display of a single digit.
 */
public class SegmentView extends View {
	/**
	 * Null means no digit is shown.
	 */
	private Integer value = null;
	
	/**
	 * Indexed by the digit; bit i of an entry lights segmentPaths[i], whose order is top, upper
	 * right, lower right, bottom, lower left, upper left, middle.
	 */
	private final int[] segmentMasks = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d,  0x07, 0x7f, 0x6f };
	private final Paint onPaint = new Paint();
	private final Paint offPaint = new Paint();

	private final Path topPath;
	private final Path upperRightPath;
	private final Path lowerRightPath;
	private final Path bottomPath;
	private final Path lowerLeftPath;
	private final Path upperLeftPath;
	private final Path middlePath;
	
	/**
	 * Unscaled outlines in grid units, kept in the bit order that segmentMasks uses.
	 */
	private final Path[] segmentPaths;
	/**
	 * Filled by onLayout and empty until the first layout, so nothing is drawn before it.
	 */
	private final Path[] scaledPaths;

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// seven 7-segment display segments
		topPath = new Path();
		topPath.moveTo(1, 1);
		topPath.lineTo(2, 0);
		topPath.lineTo(8, 0);
		topPath.lineTo(9, 1);
		topPath.lineTo(8, 2);
		topPath.lineTo(2, 2);
		topPath.close();
		upperRightPath = new Path();
		upperRightPath.moveTo(9, 1);
		upperRightPath.lineTo(10, 2);
		upperRightPath.lineTo(10, 8);
		upperRightPath.lineTo(9, 9);
		upperRightPath.lineTo(8, 8);
		upperRightPath.lineTo(8, 2);
		upperRightPath.close();
		lowerRightPath = new Path();
		lowerRightPath.moveTo(9, 9);
		lowerRightPath.lineTo(10, 10);
		lowerRightPath.lineTo(10, 16);
		lowerRightPath.lineTo(9, 17);
		lowerRightPath.lineTo(8, 16);
		lowerRightPath.lineTo(8, 10);
		lowerRightPath.close();
		bottomPath = new Path();
		bottomPath.moveTo(9, 17);
		bottomPath.lineTo(8, 18);
		bottomPath.lineTo(2, 18);
		bottomPath.lineTo(1, 17);
		bottomPath.lineTo(2, 16);
		bottomPath.lineTo(8, 16);
		bottomPath.close();
		lowerLeftPath = new Path();
		lowerLeftPath.moveTo(1, 17);
		lowerLeftPath.lineTo(0, 16);
		lowerLeftPath.lineTo(0, 10);
		lowerLeftPath.lineTo(1, 9);
		lowerLeftPath.lineTo(2, 10);
		lowerLeftPath.lineTo(2, 16);
		lowerLeftPath.close();
		upperLeftPath = new Path();
		upperLeftPath.moveTo(1, 9);
		upperLeftPath.lineTo(0, 8);
		upperLeftPath.lineTo(0, 2);
		upperLeftPath.lineTo(1, 1);
		upperLeftPath.lineTo(2, 2);
		upperLeftPath.lineTo(2, 8);
		upperLeftPath.close();
		// finally the middle segment
		middlePath = new Path();
		middlePath.moveTo(1, 9);
		middlePath.lineTo(2, 8);
		middlePath.lineTo(8, 8);
		middlePath.lineTo(9, 9);
		middlePath.lineTo(8, 10);
		middlePath.lineTo(2, 10);
		middlePath.close();

		segmentPaths = new Path[]{ topPath, upperRightPath, lowerRightPath,
				bottomPath, lowerLeftPath, upperLeftPath, middlePath };
		scaledPaths = new Path[]{ new Path(), new Path(), new Path(),
				new Path(), new Path(), new Path(), new Path() };

		onPaint.setColor(0xff444444);
		// Unlit segments are drawn fully transparent, so they do not show.
		offPaint.setColor(0x00000000);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		// A null value selects mask 0, leaving every segment unlit.
		int shape = value != null ? segmentMasks[value] : 0;
		for (int i = 0; i < 7; i++) {
			canvas.drawPath(scaledPaths[i], (shape & (1 << i)) > 0 ? onPaint : offPaint);
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			float w = right - left;
			float h = bottom - top;
			Matrix scalingMatrix = new Matrix();
			// Example: a 200 by 360 view scales both axes by 17 and shifts by 15 and 27, so the
			// grid spans 15 to 185 across and 27 to 333 down, a 7.5% margin on each side.
			scalingMatrix.setScale(w / 10 * .85F, h / 18 * .85F);
			scalingMatrix.postTranslate(w * .075F, h * .075F);
			int n = scaledPaths.length;
			for (int i = 0; i < n; i++) {
				segmentPaths[i].transform(scalingMatrix, scaledPaths[i]);
			}
		}
	}

	
	public void setValue(int value) {
		this.value = value;
		// This range check keeps value a valid index into segmentMasks, which onDraw relies on.
		if (this.value < 0 || this.value > 9) {
			this.value = null;
		}
		invalidate();
	}

}
