/*
 * Draws a rectangular border as four stroked lines, plus a colored stroke that travels around it
 * as progress goes from 0 to 1, one side per quarter. onMeasure sets the corners and resets the
 * progress stops to empty. setProgress moves the stops and asks for a redraw. The progress stroke
 * stays fully transparent until showProgress is called.
 */
package com.priritix.deepspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SquareSeekBar extends View {
	private float startX = 0;   
	private float startY = 0;    
	private float endX;  
	private float endY;
	private float stopLineOne;
	private float stopLineTwo;
	private float stopLineThree;
	private float stopLineFour;
	private float mViewWidth;
	private float mViewHeight;
	private Paint mBackground;
	private Paint mProgress;
	public SquareSeekBar(Context context) {
        super(context);
        init();
    }
	
	public SquareSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SquareSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLine(startX, endY, startX, startY, mBackground);
		canvas.drawLine(startX, startY, endX, startY, mBackground);
		canvas.drawLine(endX, startY, endX, endY, mBackground);
		canvas.drawLine(endX, endY, startX, endY, mBackground);
		
		canvas.drawLine(startX, endY, startX, stopLineOne, mProgress);
		canvas.drawLine(startX, startY, stopLineTwo, startY, mProgress);
		canvas.drawLine(endX, startY, endX, stopLineThree, mProgress);
		canvas.drawLine(endX, endY, stopLineFour, endY, mProgress);
	}
	
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Size comes from the spec, so the border's far corner is the measured width and height,
		// and the stops reset to zero-length progress lines.
		endX = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
		endY = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
		stopLineOne = endY;
		stopLineTwo = startX;
		stopLineThree = startY;
		stopLineFour = endX;
		mViewWidth = endX;
		mViewHeight = endY;
		setMeasuredDimension((int) endX, (int) endY);
	}
	
	private void init(){
		mProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgress.setColor(getResources().getColor(R.color.fm_blue));
		mProgress.setAlpha(0);
		mProgress.setStyle(Paint.Style.STROKE);
		mProgress.setStrokeWidth(getResources().getDimension(R.dimen.square_seek_bar_height));
		
		mBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackground.setColor(getResources().getColor(R.color.white));
		mBackground.setAlpha(204);
		mBackground.setStyle(Paint.Style.STROKE);
		mBackground.setStrokeWidth(getResources().getDimension(R.dimen.square_seek_bar_height));
		
		invalidate();
	}
	
	public void showProgress(){
		// The alpha takes effect on the next draw, such as the one setProgress requests.
		mProgress.setAlpha(204);
	}
	
	/**
	 * Each quarter fills one side: up the left from the bottom, across the top from the left, down
	 * the right, then leftwards along the bottom. With height 200 and progress 0.1, stopLineOne is
	 * 200 × 0.15 / 0.25 = 120, so the left line runs from y 200 to 120. With width 400 and
	 * progress 0.875, stopLineFour is 400 × 0.125 / 0.25 = 200. Values above 1 match no branch and
	 * leave the stops unchanged.
	 */
	public void setProgress(float progress) {
		if (progress <= 0.25f) {
			stopLineOne = mViewHeight*(0.25f - progress) / 0.25f;
			stopLineTwo = startX;
			stopLineThree = startY;
			stopLineFour = endX;
		} else if (progress <= 0.5f) {
			stopLineOne = startY;
			stopLineTwo = mViewWidth*(progress - 0.25f) / 0.25f;
			stopLineThree = startY;
			stopLineFour = endX;
		} else if (progress <= 0.75f) {
			stopLineOne = startY;
			stopLineTwo = endX;
			stopLineThree = mViewHeight*(progress - 0.5f) / 0.25f;
			stopLineFour = endX;
		} else if (progress <= 1f) {
			stopLineOne = startY;
			stopLineTwo = endX;
			stopLineThree = endY;
			stopLineFour = mViewWidth*(1f - progress) / 0.25f;
		}
		
		invalidate();
	}
}
