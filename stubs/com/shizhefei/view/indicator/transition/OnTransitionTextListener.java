/*
 * Stand-in for OnTransitionTextListener of the shizhefei ViewPagerIndicator library: the text
 * colour and size (sp) of a tab when selected and when not.
 */
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.widget.TextView;

public class OnTransitionTextListener {
    private Integer selectColor;
    private int unSelectColor;
    private float selectSize;
    private float unSelectSize;

    public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
        this.selectColor = selectColor;
        this.unSelectColor = unSelectColor;
        return this;
    }

    public OnTransitionTextListener setSize(float selectSize, float unSelectSize) {
        this.selectSize = selectSize;
        this.unSelectSize = unSelectSize;
        return this;
    }

    /** Styles a tab view (a TextView) as selected or not. */
    public void apply(View tab, boolean selected) {
        if (!(tab instanceof TextView)) {
            return;
        }
        TextView text = (TextView) tab;
        if (selectColor != null) {
            text.setTextColor(selected ? selectColor : unSelectColor);
        }
        if (selectSize > 0) {
            text.setTextSize(selected ? selectSize : unSelectSize);
        }
    }
}
