/*
 * Both methods hand the object from ExoApplication.getInstance() to Toast.makeText, so callers
 * need no Activity; they differ only in LENGTH_SHORT versus LENGTH_LONG.
 */
package com.elsatia.babyface.util;

import android.widget.Toast;

import com.elsatia.babyface.ui.ExoApplication;

/**
 * Toasts from anywhere, through the application context.
 */
public class ToastUtil {

    public static void show(String msg) {
        Toast.makeText(ExoApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String msg) {
        Toast.makeText(ExoApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }
}
