/*
 * Stand-in for IndicatorViewPager of the shizhefei ViewPagerIndicator library: binds a tab strip to
 * a ViewPager of fragment pages. A tapped tab opens its page; a page change selects its tab and
 * tells the listener (previous, current).
 */
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class IndicatorViewPager {
    private final ScrollIndicatorView indicatorView;
    private final ViewPager viewPager;
    private OnIndicatorPageChangeListener pageChangeListener;

    public IndicatorViewPager(ScrollIndicatorView indicatorView, ViewPager viewPager) {
        this.indicatorView = indicatorView;
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int previous = IndicatorViewPager.this.indicatorView.selected;
                IndicatorViewPager.this.indicatorView.select(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onIndicatorPageChange(previous, position);
                }
            }
        });
    }

    public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
        indicatorView.strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // The convertView argument is always null here, so each tab view must be built fresh;
            // the library can pass back an earlier tab view for reuse.
            View tab = adapter.getViewForTab(i, null, indicatorView.strip);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            indicatorView.strip.addView(tab);
        }
        viewPager.setAdapter(adapter.pagerAdapter);
        indicatorView.select(viewPager.getCurrentItem());
    }

    public void setOnIndicatorPageChangeListener(OnIndicatorPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public interface OnIndicatorPageChangeListener {
        void onIndicatorPageChange(int preItem, int currentItem);
    }

    /** Supplies the tabs and the fragment pages. */
    public static abstract class IndicatorFragmentPagerAdapter {
        final PagerAdapter pagerAdapter;

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    return getFragmentForPage(position);
                }

                @Override
                public int getCount() {
                    return IndicatorFragmentPagerAdapter.this.getCount();
                }

                @Override
                public int getItemPosition(Object object) {
                    return IndicatorFragmentPagerAdapter.this.getItemPosition(object);
                }
            };
        }

        public abstract int getCount();

        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_UNCHANGED;
        }
    }
}
