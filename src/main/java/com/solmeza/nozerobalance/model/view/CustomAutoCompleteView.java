/*
 * Autocomplete field that shows suggestions even for empty input and sizes its dropdown to the
 * number of results: 48 dp per row, capped at three and a half rows, plus 16 dp before Lollipop.
 * onFilterComplete and clearFilter both convert that dp height to pixels and apply it.
 */
package com.solmeza.nozerobalance.model.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteView extends AutoCompleteTextView {
    private static final int HEIGHT = 48;
    private static final int DROPDOWN_LIST_COUNT = 3;

    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering runs even when nothing has been typed.
        return true;
    }

    @Override
    public void onFilterComplete(int count){
        setDropDownHeight(dpToPx(getDropDownHeight(count)));
        super.onFilterComplete(count);
    }

    private int getDropDownHeight(int count) {
        int height = -1;
        if(count > DROPDOWN_LIST_COUNT){
            // half of the next row stays visible as a hint that the list scrolls
            height = DROPDOWN_LIST_COUNT * HEIGHT + HEIGHT / 2;
        } else {
            height = count * HEIGHT;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            height += 16;
        }
        return height;
    }

    public void clearFilter(){
        // Runs the filter with an empty prefix, then resizes the dropdown from the adapter's
        // current count.
        this.performFiltering("", 0);
        setDropDownHeight(dpToPx(getDropDownHeight(getAdapter().getCount())));
    }

    private int dpToPx(int dp){
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 48 dp at density 1.5 gives 72 + 0.5, which truncates to 72.
        return (int) (dp * scale + 0.5f);
    }
}
