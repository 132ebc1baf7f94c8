/*
 * Two-page pager for the installation screens, showing PersonalisationFragment and then
 * ShareBalanceFragment. It also listens to its own page changes and updates the shared indicator
 * state in IndicatorPagerAdapter.
 */
package com.solmeza.nozerobalance.controllers;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.solmeza.nozerobalance.fragments.PersonalisationFragment;
import com.solmeza.nozerobalance.fragments.ShareBalanceFragment;

import java.util.List;

public class InstallationPagerAdapter extends IndicatorPagerAdapter implements ViewPager.OnPageChangeListener {

    private static final int COUNT_PAGES = 2;

    private Fragment mPersonalisation;
    private Fragment mShareBalance;

    public InstallationPagerAdapter(FragmentManager fm, View mainView, float scale) {
        super(fm, mainView, scale);

        // Reuse fragments already restored by the fragment manager
        List<Fragment> fragments = fm.getFragments();
        // Restored fragments are reused only when both kinds are found; if either is missing, a
        // new pair replaces both so the two pages stay consistent.
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment f : fragments) {
                if (f instanceof PersonalisationFragment) {
                    mPersonalisation = f;
                } else if (f instanceof ShareBalanceFragment) {
                    mShareBalance = f;
                }
            }
        }

        if (mPersonalisation == null || mShareBalance == null) {
            mPersonalisation = new PersonalisationFragment();
            mShareBalance = new ShareBalanceFragment();
        }
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return mPersonalisation;
            case 1:
                return mShareBalance;
            default:
                // Only positions 0 and 1 exist, as getCount returns 2; any other position gives
                // null.
                return null;
        }
    }

    @Override
    public int getCount() {
        return COUNT_PAGES;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Order matters: changeTabs shrinks the dot for the old prevPosition first. Going from
        // page 0 to 1 ends with beforePrev 0 and prevPosition 1.
        changeTabs(position);
        beforePrev = prevPosition;
        prevPosition = position;
    }

    @Override
    public int getIndicatorId(int position) {
        return 0;

    }
}
