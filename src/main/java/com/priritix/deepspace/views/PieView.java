/*
 * Draws a filled pie split into a match share and an error share, both measured from the top of
 * the circle. resetPercentage turns the two counts into angles and invalidates, and onDraw sweeps
 * those angles over a square whose side comes from the measured width. init must create the paints
 * and rectangle before any draw. Until counts are set, the match angle is -360, which draws a full
 * match-coloured disc.
 */
package com.priritix.deepspace.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.priritix.deepspace.R;

public class PieView extends View {
    private Paint mCompleteStroke;
    private Paint mComplete;
    private Paint mError;

    private RectF mRectF;
    private float mOvalSize;
    private int mMatchAngle = -360;
    private int mErrorAngle = 0;

    public PieView(Context context) {
        super(context);
        init();
    }

    public PieView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public PieView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The diameter comes from the width alone, so the height never affects the pie size.
        mOvalSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRectF.set(0, 0, mOvalSize, mOvalSize);
        canvas.drawArc(mRectF, 270, mMatchAngle, true, mComplete);

        // A full disc skips the white outline and the error slice.
        if (mMatchAngle != -360) {
            canvas.drawArc(mRectF, 270, mMatchAngle, true, mCompleteStroke);
            canvas.drawArc(mRectF, 270, mErrorAngle, true, mError);
        }
    }

    private void init() {
        mComplete = new Paint();
        mComplete.setAntiAlias(true);
        mComplete.setColor(getResources().getColor(R.color.migration_match));

        mCompleteStroke = new Paint();
        mCompleteStroke.setAntiAlias(true);
        mCompleteStroke.setColor(Color.WHITE);
        mCompleteStroke.setStyle(Paint.Style.STROKE);
        mCompleteStroke.setStrokeWidth(12);

        mError = new Paint();
        mError.setAntiAlias(true);
        mError.setColor(getResources().getColor(R.color.migration_error));

        mRectF = new RectF();
        invalidate();
    }

    public void resetPercentage(int matchCount, int errorCount) {
        // A zero total keeps the previous angles and only redraws, which avoids dividing by zero.
        if(matchCount + errorCount != 0){
            // Example: 3 matches and 1 error give -360*3/4 = -270 and an error angle of 90. The
            // negative sweep runs counter-clockwise from 270 and the error sweep clockwise, so the
            // two slices meet. Integer division truncates toward zero.
            mMatchAngle = -360 * matchCount / (matchCount + errorCount);
            mErrorAngle = mMatchAngle + 360;
        }
        invalidate();
    }
}
