package com.elsatia.babyface.ui;

import android.app.Application;

/**
 * The application; gives code without a Context of its own the application context.
 */
public class ExoApplication extends Application {
    private static ExoApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ExoApplication getInstance() {
        return instance;
    }
}
