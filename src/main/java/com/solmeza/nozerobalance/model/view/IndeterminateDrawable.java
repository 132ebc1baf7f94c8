package com.solmeza.nozerobalance.model.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solmeza.nozerobalance.R;

/**
 * Progress spinner: a three-quarter arc in the middle of its bounds that turns while running.
 * It is set on the view it was made for, and while running it redraws that view once a frame.
 */
public class IndeterminateDrawable extends Drawable implements Animatable {

    private static final long FRAME_DELAY = 16;
    private static final float DEGREES_PER_FRAME = 6;
    private static final float SWEEP_ANGLE = 270;

    private final View mView;
    private final Paint mPaint;
    private final RectF mArcBounds = new RectF();
    private float mStartAngle = 0;
    private boolean mRunning = false;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            mStartAngle = (mStartAngle + DEGREES_PER_FRAME) % 360;
            mView.invalidate();
            if (mRunning) {
                mView.postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public static IndeterminateDrawable newInstance(Context context, View view) {
        return new IndeterminateDrawable(context, view);
    }

    private IndeterminateDrawable(Context context, View view) {
        mView = view;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.material_blue_800));
    }

    /**
     * The arc spans half the smaller side of the bounds, centred.
     */
    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(getBounds().width(), getBounds().height()) / 4f;
        float centerX = getBounds().exactCenterX();
        float centerY = getBounds().exactCenterY();
        mArcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(mArcBounds, mStartAngle, SWEEP_ANGLE, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Does nothing while already running, so repeated layout passes keep one frame loop.
     */
    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mView.postDelayed(mFrame, FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        mView.removeCallbacks(mFrame);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
