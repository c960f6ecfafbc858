/*
 * Stand-in for CommonTabLayout of the FlycoTabLayout widget library: a row of tabs (icon and
 * title). setTabData adds the fragments to the container and shows the selected one; a tap shows
 * the tapped tab's fragment, restyles the tabs and tells the listener. A tab can carry a badge.
 */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    /**
     * Title colours are fixed here, and the XML attributes only reach the superclass. The library
     * reads its tl_ attributes from them, including the colours, the indicator and the icon size.
     */
    private static final int SELECTED_COLOR = 0xFF1E88E5;
    private static final int UNSELECTED_COLOR = 0xFF757575;

    private final ArrayList<TextView> titles = new ArrayList<>();
    private final ArrayList<TextView> badges = new ArrayList<>();
    private ArrayList<CustomTabEntity> entities = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager;
    private OnTabSelectListener listener;
    private int iconGravity = Gravity.TOP;
    private int currentTab;

    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Where the icon sits beside the title: LEFT, RIGHT, BOTTOM, otherwise above it. */
    public void setIconGravity(int gravity) {
        iconGravity = gravity;
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void setTabData(ArrayList<CustomTabEntity> tabEntities, FragmentActivity activity,
                           int containerId, ArrayList<Fragment> fragmentList) {
        entities = tabEntities;
        fragments = fragmentList;
        fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments) {
            if (!fragment.isAdded()) {
                transaction.add(containerId, fragment);
            }
        }
        transaction.commit();

        removeAllViews();
        titles.clear();
        badges.clear();
        // An empty entry list just leaves the row without tabs here, whereas the library throws
        // IllegalStateException for a null or empty list.
        for (int i = 0; i < entities.size(); i++) {
            addTab(i);
        }
        currentTab = 0;
        showFragment(currentTab);
        updateTabs();
    }

    private void addTab(final int position) {
        FrameLayout tab = new FrameLayout(getContext());
        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(entities.get(position).getTabTitle());
        title.setCompoundDrawablePadding(dp(2));
        tab.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setBackgroundColor(0xFFE53935);
        badge.setVisibility(GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = dp(24);
        badgeParams.topMargin = dp(4);
        tab.addView(badge, badgeParams);

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean reselect = position == currentTab;
                if (!reselect) {
                    currentTab = position;
                    showFragment(position);
                    updateTabs();
                }
                if (listener != null && reselect) {
                    listener.onTabReselect(position);
                } else if (listener != null) {
                    listener.onTabSelect(position);
                }
            }
        });
        titles.add(title);
        badges.add(badge);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /** Shows the fragment of the position and hides the others. */
    private void showFragment(int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commit();
        // While the view is attached, the show and hide run at once here; the library's fragment
        // switch only commits them.
        if (isAttachedToWindow()) {
            fragmentManager.executePendingTransactions();
        }
    }

    private void updateTabs() {
        for (int i = 0; i < titles.size(); i++) {
            boolean selected = i == currentTab;
            TextView title = titles.get(i);
            title.setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            CustomTabEntity entity = entities.get(i);
            Drawable icon = getResources().getDrawable(
                    selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
            icon.setBounds(0, 0, dp(24), dp(24));
            Drawable[] sides = new Drawable[4];
            sides[iconGravity == Gravity.LEFT ? 0 : iconGravity == Gravity.RIGHT ? 2 : iconGravity == Gravity.BOTTOM ? 3 : 1] = icon;
            title.setCompoundDrawables(sides[0], sides[1], sides[2], sides[3]);
        }
    }

    /** Shows a badge with the number on a tab; a position without a tab is ignored. */
    public void showMsg(int position, int num) {
        if (position < 0 || position >= badges.size()) {
            return;
        }
        // Any number is written as text here, even zero or below; the library shows a small dot
        // without text for a number of zero or less.
        badges.get(position).setText(num > 99 ? "99+" : String.valueOf(num));
        badges.get(position).setVisibility(VISIBLE);
    }

    /** Moves a tab's badge by left and bottom dp; a position without a tab is ignored. */
    public void setMsgMargin(int position, float leftDp, float bottomDp) {
        if (position < 0 || position >= badges.size()) {
            return;
        }
        badges.get(position).setTranslationX(dp(leftDp));
        badges.get(position).setTranslationY(-dp(bottomDp));
    }

    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
