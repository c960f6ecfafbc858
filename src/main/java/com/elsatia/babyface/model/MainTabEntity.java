/*
 * Holds one tab's title and its two icon values, set once at construction and handed back
 * unchanged when the tab layout asks through the CustomTabEntity methods.
 */
package com.elsatia.babyface.model;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One home tab: its title and the icons for the selected and unselected states.
 */
public class MainTabEntity implements CustomTabEntity {
    private final String title;
    private final int selectedIcon;
    private final int unSelectedIcon;

    public MainTabEntity(String title, int selectedIcon, int unSelectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unSelectedIcon = unSelectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unSelectedIcon;
    }
}
