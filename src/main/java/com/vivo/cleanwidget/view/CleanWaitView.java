/*
 * Draws a row of five rounded bars that rise and fall one after another in a 1500 ms cycle,
 * redrawing itself every frame while animating. startAnimation records the cycle start and
 * triggers a draw. onDraw then keeps posting invalidations until stopAnimation clears the flag.
 * Each bar's height comes from the current time measured against that start, and initFromContext
 * must have run before any draw.
 */
package com.vivo.cleanwidget.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.vivo.widget.cleanspeed.R;

public class CleanWaitView extends View {
    private static final int ANIMATE_DURATION = 1500;
    private static final int NORMAL_LENGTH_MILLIS = 350;

    private static int dotCount = 5;

    private Paint mPaint;
    private int mDotHeight;
    private int mDotWidth;
    private int mDotMargin;
    private long mStartTime;
    private boolean mAnimating = false;
    private boolean mInitialized = false;

    private float mDensity;
    private RectF mRect;
    private PathInterpolator mInterpolator = new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f);

    /**
     * Only the attribute constructors call initFromContext; a view built with this one needs it
     * called before drawing.
     */
    public CleanWaitView(Context context) {
        super(context);
    }

    public CleanWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromContext(context);
    }

    public CleanWaitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromContext(context);
    }

    private void drawDot(int index, Canvas canvas, long startTime) {
        // Each dot starts 150 ms after the previous one and spends 350 ms rising, then 350 ms
        // falling. For dot 2 at 500 ms, x = (500 - 300) / 350 ≈ 0.57; at 900 ms x ≈ 1.71, which is
        // mirrored to 0.29.
        float x = (startTime - mStartTime - 1.0f * (index * 150)) / (float) NORMAL_LENGTH_MILLIS;
        // Outside its 700 ms window a dot is flat. The last dot ends at 600 + 700 = 1300 ms,
        // leaving 200 ms with all dots flat before the cycle restarts.
        if (x < 0.0f || x > 2.0f) {
            x = 0.0f;
        } else if (x > 1.0f && x <= 2.0f) {
            x = 2.0f - x;
        }

        // Peak height is 6 dp, and the resting height acts as a floor, so near the start and end
        // of a phase the bar stays at that size.
        float height = Math.max(mDotHeight, mInterpolator.getInterpolation(x) * mDensity * 6);
        mRect.left = (mDotWidth + mDotMargin) * index;
        mRect.right = mRect.left + mDotWidth;
        // Bars are centred vertically and placed left to right with one margin between them.
        mRect.top = (getHeight() - height) * 0.5f;
        mRect.bottom = mRect.top + height;
        canvas.drawRoundRect(mRect, 5, 5, mPaint);
    }

    private void drawDots(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Resetting to now rather than adding 1500 drops any overshoot from a late frame.
        if (now - mStartTime >= ANIMATE_DURATION) {
            mStartTime = now;
        }

        for (int index = 0; index < dotCount; index ++) {
            drawDot(index, canvas, now);
        }
    }

    public void applyLightStyle() {
        // Does nothing until initFromContext has created the paint, so it must be called
        // afterwards.
        if (mPaint != null) {
            int lightColor = getResources().getColor(R.color.dot_color_light);
            mPaint.setColor(lightColor);
        }
    }

    /**
     * The guard keeps repeated calls from creating a new paint, which would drop a colour set by
     * applyLightStyle.
     */
    public void initFromContext(Context context) {
        if (mInitialized) {
            return;
        }
        Resources resources = context.getResources();
        mDensity = resources.getDisplayMetrics().density;
        mDotHeight = getResources().getDimensionPixelSize(R.dimen.clean_wait_point_height);
        mDotWidth = getResources().getDimensionPixelSize(R.dimen.clean_wait_point_width);
        mDotMargin = resources.getDimensionPixelSize(R.dimen.clean_wait_margin_horizontal);
        // 初始化画笔
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.color_white));
        mRect = new RectF();
        mInitialized = true;
    }

    public void startAnimation() {
        // A repeated call keeps the running cycle instead of restarting it.
        if (mAnimating) {
            return;
        }
        mStartTime = System.currentTimeMillis();
        mAnimating = true;
        invalidate();
    }

    public void stopAnimation() {
        // Only the flag changes: the next draw still happens but posts no further redraw.
        mAnimating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDots(canvas);
        if (mAnimating) {
            // Posting another invalidation from onDraw keeps the view redrawing every frame while
            // the flag is set.
            postInvalidate();
        }
    }

}
