/*
 * Image view that shows an IndeterminateDrawable over the progress_background resource, starting
 * it during layout passes and stopping it when the view is detached.
 */
package com.solmeza.nozerobalance.model.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solmeza.nozerobalance.R;

public class ProgressImageView extends ImageView {

    private IndeterminateDrawable drawable;

    public ProgressImageView(Context context) {
        super(context);
        drawable = IndeterminateDrawable.newInstance(context, this);
        this.setBackgroundResource(R.drawable.progress_background);
        this.setImageDrawable(drawable);
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawable = IndeterminateDrawable.newInstance(context, this);
        this.setBackgroundResource(R.drawable.progress_background);
        this.setImageDrawable(drawable);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Starts only when onLayout reports no change; a layout with changed bounds leaves the
        // drawable as it is.
        if(!changed) {
            this.drawable.start();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the drawable before detaching, so it does not keep running after the view leaves
        // the window.
        drawable.stop();
        super.onDetachedFromWindow();
    }

}
