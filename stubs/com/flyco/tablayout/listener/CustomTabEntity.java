/*
 * Stand-in for the tab entry of the FlycoTabLayout widget library: a title and two icons.
 */
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
