/*
 * Stand-in for the tab click callback of the FlycoTabLayout widget library.
 */
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
