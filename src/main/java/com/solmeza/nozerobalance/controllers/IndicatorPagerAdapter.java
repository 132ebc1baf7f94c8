/*
 * Base for pagers with a row of dot indicators inside mainView, where the current page's dot is
 * drawn large and the others small. Subclasses map a page position to an indicator view id through
 * getIndicatorId and call changeTabs on page change before they update prevPosition. prevPosition
 * and beforePrev are left for the subclass to keep.
 */
package com.solmeza.nozerobalance.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solmeza.nozerobalance.R;

public abstract class IndicatorPagerAdapter extends FragmentPagerAdapter {
    private static final int BIG_SIZE_INDICATOR = 16;
    private static final int SMALL_SIZE_INDICATOR = 10;
    private float scale;
    protected View mainView;
    protected int prevPosition = 0;
    protected int beforePrev = 0;


    /**
     * Returns the id of the ImageView in mainView that stands for the given page.
     */
    public abstract int getIndicatorId(int position);

    public IndicatorPagerAdapter(FragmentManager fm, View mainView, float scale) {
        super(fm);
        this.scale = scale;
        this.mainView = mainView;
    }

    private void decreaseIndicator(int id) {
        changeIndicator(id, SMALL_SIZE_INDICATOR, R.drawable.navigation_circle_small);
    }

    private void increaseIndicator(int id) {
        changeIndicator(id, BIG_SIZE_INDICATOR, R.drawable.navigation_circle_big);
    }

    private void changeIndicator(int id, int size, int drawable) {
        ImageView circle = (ImageView) mainView.findViewById(id);
        if (circle != null) {
            // The indicator must sit in a LinearLayout, since its layout params are cast to
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) circle.getLayoutParams();
            layoutParams.height = dpToPx(size);
            layoutParams.width = dpToPx(size);
            circle.setLayoutParams(layoutParams);
            circle.setBackgroundResource(drawable);
        }
    }

    /**
     * Returns beforePrev, the page selected before the previous one, not prevPosition.
     */
    public int getPrevPosition() {
        return beforePrev;
    }

    protected void changeTabs(int position) {
        // Relies on prevPosition still holding the old page, so subclasses must call this before
        // they overwrite it.
        decreaseIndicator(getIndicatorId(prevPosition));
        increaseIndicator(getIndicatorId(position));
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: with scale 1.5, 16 dp gives 24.5, cast to 24, and 10 dp
        // gives 15.5, cast to 15.
        return (int) (dp * scale + 0.5f);
    }
}
