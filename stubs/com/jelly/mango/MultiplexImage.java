/*
 * Stand-in for MultiplexImage of the Mango image viewer library: one image to view, by path or URL,
 * with its kind (the viewer loads every kind through Glide, which tells the formats apart itself).
 */
package com.jelly.mango;

public class MultiplexImage {
    private final String path;
    private final int type;

    public MultiplexImage(String path, int type) {
        this.path = path;
        this.type = type;
    }

    String getPath() {
        return path;
    }
}
