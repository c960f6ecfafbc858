/*
 * Stand-in for ScrollIndicatorView of the shizhefei ViewPagerIndicator library: a horizontally
 * scrolling strip of tabs that styles the selected tab and draws the bar under it.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

public class ScrollIndicatorView extends HorizontalScrollView {
    final LinearLayout strip;
    private OnTransitionTextListener transition;
    private ColorBar scrollBar;
    int selected = -1;

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTransitionListener(OnTransitionTextListener listener) {
        transition = listener;
        select(selected);
    }

    public void setScrollBar(ColorBar bar) {
        scrollBar = bar;
        invalidate();
    }

    /** Marks the tab at position selected, restyles every tab and scrolls it into view. */
    void select(int position) {
        selected = position;
        for (int i = 0; transition != null && i < strip.getChildCount(); i++) {
            transition.apply(strip.getChildAt(i), i == position);
        }
        if (position >= 0 && position < strip.getChildCount()) {
            View tab = strip.getChildAt(position);
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The library's bar slides between tabs as the pager scrolls; this stub draws it only
        // under the selected tab, so it jumps when the selection changes, with no motion in
        // between.
        if (scrollBar != null && selected >= 0 && selected < strip.getChildCount()) {
            View tab = strip.getChildAt(selected);
            scrollBar.draw(canvas, strip.getLeft() + tab.getLeft(), strip.getLeft() + tab.getRight(), getHeight());
        }
    }
}
