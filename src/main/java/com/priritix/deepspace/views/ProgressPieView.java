/*
 * Draws a percentage as a filled slice growing clockwise from the top, inside a thin circular
 * outline of the same colour. setProgress converts the percentage to degrees and invalidates, and
 * onDraw uses the diameter that onMeasure derived from the width.
 */
package com.priritix.deepspace.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.priritix.deepspace.R;

public class ProgressPieView extends View {
    private Paint mComplete;
    private Paint stoke;

    private RectF mRectF;
    private float mOvalSize;
    private int mMatchAngle = 0;

    public ProgressPieView(Context context) {
        super(context);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval starts 2 pixels in and its size is the width minus 4, so the 2-pixel outline
        // stays inside the view's bounds.
        mRectF.set(2, 2, mOvalSize, mOvalSize);
        canvas.drawArc(mRectF, 270, mMatchAngle, true, mComplete);
        // useCenter is false here, so only the ring is drawn, without wedge lines to the centre.
        canvas.drawArc(mRectF, 0, 360, false, stoke);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width decides the diameter; the height spec is just passed through.
        mOvalSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) - 4;
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        mComplete = new Paint();
        mComplete.setAntiAlias(true);
        mComplete.setColor(getResources().getColor(R.color.migration_match));

        stoke = new Paint();
        stoke.setAntiAlias(true);
        stoke.setColor(getResources().getColor(R.color.migration_match));
        stoke.setStyle(Paint.Style.STROKE);
        stoke.setStrokeWidth(2);

        mRectF = new RectF();
        invalidate();
    }

    public void setProgress(int progress) {
        // Example: 25 gives 90 degrees, and 33 gives 11880/100 = 118 after truncation. The value
        // is not clamped, so progress above 100 sweeps past a full turn.
        mMatchAngle = 360 * progress / 100;
        invalidate();
    }
}
