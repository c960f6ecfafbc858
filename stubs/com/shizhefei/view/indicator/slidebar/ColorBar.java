/*
 * Stand-in for ColorBar of the shizhefei ViewPagerIndicator library: a line of one colour, height
 * in dp, drawn under the selected tab.
 */
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ColorBar {
    private final Paint paint = new Paint();
    private final int height;

    public ColorBar(Context context, int color, int heightDp) {
        paint.setColor(color);
        height = (int) (heightDp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Draws the bar from left to right, ending at bottom. */
    public void draw(Canvas canvas, int left, int right, int bottom) {
        canvas.drawRect(left, bottom - height, right, bottom, paint);
    }
}
