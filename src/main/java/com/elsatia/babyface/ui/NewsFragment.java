/*
 * Builds a tabbed news screen: a scrolling tab strip linked to a ViewPager through
 * IndicatorViewPager, with one SingleNewsFragment page per category. The categories come from the
 * adapter's fixed id and name arrays. Selected tabs are drawn blue at 1.2 times the size of the
 * grey unselected tabs, and every page change logs an analytics event.
 */
package com.elsatia.babyface.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsatia.babyface.R;
import com.elsatia.babyface.util.CommonUtil;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class NewsFragment extends BaseFragment
{
    private IndicatorViewPager indicatorViewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View newsLayout = inflater.inflate(R.layout.activity_news, container, false);

        ViewPager viewPager = (ViewPager) newsLayout.findViewById(R.id.viewpager_news_content);
        ScrollIndicatorView indicatorView = (ScrollIndicatorView) newsLayout.findViewById(R.id.indicator_news_toptab);
        // Selected size is 13 × 1.2 = 15.6; the listener blends size and color between the two
        // states.
        float unSelectSize = 13;
        float selectSize = unSelectSize * 1.2f;

        // Opaque ARGB colors: blue for the selected tab and the slide bar, grey for the other
        // tabs.
        int selectColor = 0xFF2196F3;
        int unSelectColor = 0xFF888888;
        indicatorView.setOnTransitionListener(new OnTransitionTextListener().setColor(selectColor, unSelectColor)
                .setSize(selectSize, unSelectSize));
        indicatorView.setScrollBar(new ColorBar(getActivity(), selectColor, 4));

        // Keeps two pages on each side alive, so from the middle tab all five category pages stay
        // created.
        viewPager.setOffscreenPageLimit(2);
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
        // The child fragment manager nests the page fragments inside this fragment's lifecycle.
        indicatorViewPager.setAdapter(new NewsFragmentAdapter(getChildFragmentManager()));
        indicatorViewPager.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener()
        {
            @Override
            public void onIndicatorPageChange(int preItem, int currentItem)
            {
                CommonUtil.mobEvent("Action_NewsCategory");
            }
        });
        return newsLayout;
    }

    private class NewsFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter
    {
        /**
         * The ids and names are paired by index. getCount uses cids.length while cnames is read at
         * the same position, so both arrays must keep the same length.
         */
        private String[] cids = {"8","37", "26", "27", "20"};
        private String[] cnames = {"美文", "段子", "星座", "美食", "女人"};
        public NewsFragmentAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            return cids.length;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container)
        {
            // A recycled tab view is reused; the cast below requires tab_top's root view to be a
            // TextView.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.tab_top, container, false);
            }
            TextView textView = (TextView) convertView;
            textView.setText(cnames[position]);
            // Width is the text width × 1.2 plus 8 dp. For example, text measuring 40 px with 16
            // px of padding gives 48 + 16 = 64 px.
            int witdh = getTextWidth(textView);
            int padding = CommonUtil.dipToPix(getActivity(), 8);
            textView.setWidth((int) (witdh*1.2f) + padding);
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage(int position)
        {
            String cid = cids[position];
            String cname = cnames[position];

            // A new fragment is built per call, carrying its category id and name.
            SingleNewsFragment fragment = SingleNewsFragment.newInstance(cid, cname);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_UNCHANGED tells ViewPager that existing pages keep their positions after a
            // data change, so their fragments are not recreated.
            return PagerAdapter.POSITION_UNCHANGED;
        }

        /**
         * Measures the text's ink bounds with the view's own Paint; left + width is the right edge
         * measured from the drawing origin. A null view gives 0.
         */
        private int getTextWidth(TextView textView)
        {
            int iRet = 0;
            if (textView != null)
            {
                Rect bounds = new Rect();
                String str = textView.getText().toString();
                Paint paint = textView.getPaint();
                paint.getTextBounds(str, 0, str.length(), bounds);
                iRet = bounds.left + bounds.width();
            }
            return iRet;
        }
    }
}
