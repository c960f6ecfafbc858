/*
 * Stand-in for Mango of the Mango image viewer library: set the images, the first position and a
 * page listener, then open() starts MangoActivity (declared in the app's manifest) on them.
 */
package com.jelly.mango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Mango {
    static List<MultiplexImage> images = new ArrayList<>();
    static int position;
    static ImageSelectListener listener;

    public static void setImages(List<MultiplexImage> imageList) {
        images = imageList != null ? imageList : new ArrayList<MultiplexImage>();
    }

    public static void setPosition(int startPosition) {
        position = startPosition;
    }

    public static void setImageSelectListener(ImageSelectListener selectListener) {
        listener = selectListener;
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, MangoActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
