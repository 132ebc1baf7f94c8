package com.solmeza.nozerobalance.model.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerScrollUp extends Spinner {

    /**
     * False only while performClick runs super.performClick. During that time
     * getSelectedItemPosition reports 0, so the list opens at the top.
     */
    private boolean mToggleFlag = true;

    public SpinnerScrollUp(Context context) {
        super(context);
    }

    public SpinnerScrollUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerScrollUp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


// Перехватываю вызов выбранной позиции

    @Override
    public int getSelectedItemPosition() {
        if (!mToggleFlag) { //(флажок false) - при открытии списка

            return 0;
        } else
        { //в остальное время возвращаем позицию как обычно

            return super.getSelectedItemPosition();
        }
    }


// перехват нажатия

    @Override
    public boolean performClick() {
        // сбросить флажок - открывается окно списка

        mToggleFlag = false;
        // вызываем performClick исходного класса

        boolean open = super.performClick();

// вернуть флажок
        mToggleFlag = true;

        // If super.performClick throws, the flag stays false and every later call reports position
        // 0.
        return open;
    }
}
