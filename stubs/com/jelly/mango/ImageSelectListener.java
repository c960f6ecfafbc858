/*
 * Stand-in for the page callback of the Mango image viewer library: the position swiped to.
 */
package com.jelly.mango;

public interface ImageSelectListener {
    void select(int position);
}
