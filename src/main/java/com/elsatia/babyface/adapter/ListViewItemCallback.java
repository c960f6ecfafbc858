package com.elsatia.babyface.adapter;

/**
 * Tells the owner of a list or grid which item was tapped.
 */
public interface ListViewItemCallback {
    public void clickItem(int position);
}
