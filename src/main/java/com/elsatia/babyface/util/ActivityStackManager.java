/*
 * One shared instance keeps screens in the order addActivity received them until removeActivity or
 * finishAllActivity takes them out.
 */
package com.elsatia.babyface.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds every living screen so that all of them can be closed at once.
 */
public class ActivityStackManager {
    private static final ActivityStackManager instance = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        // The loop runs over a copy, so a removeActivity during it cannot disturb the iteration;
        // clear then empties the list whether or not each screen's destroy has run yet.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
