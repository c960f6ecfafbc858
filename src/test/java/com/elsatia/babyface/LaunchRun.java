/*
 * Walks the app from its launcher entry under Robolectric, with a server listening on port 8089.
 * Each started intent in turn is built into an activity, and the main looper is given time so that
 * background replies can post back. The visible texts of every screen are then printed. After the
 * chain ends, it agrees to any showing alert and taps the clickable holder of the 父母榜 label.
 * Intents without a component are printed rather than built.
 */
package com.elsatia.babyface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsatia.babyface.ui.RankPersonalHelpTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the stand-in server, starts the manifest's launcher activity
 * as Android does, follows every screen it starts, agrees to the policy dialog and opens the
 * second tab, printing each screen and its visible texts. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(8089);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A fixed ANDROID_ID is set before any screen starts, so every read of it sees the
            // same value on each run.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0f3b9c2d4e61");
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            // Each built activity may start the next one, which getNextStartedActivity hands back.
            // The loop ends when no start is queued.
            while (intent != null) {
                if (intent.getComponent() == null) {
                    System.out.println("== opens " + intent.getAction() + " " + intent.getDataString());
                } else {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // setup runs create, start, resume and visible, so the screen has its views
                    // laid out before its texts are collected.
                    screen = Robolectric.buildActivity(type, intent).setup().get();
                    settle();
                    print(screen);
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
            // Only the most recent dialog is looked at. If it is a showing AlertDialog, its
            // positive button is pressed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("== tap 同意");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
            }
            // The label's own view need not be clickable, so the loop climbs parents until it
            // reaches the tab that takes the click.
            View rankTab = RankPersonalHelpTest.find(screen.getWindow().getDecorView(), "父母榜");
            while (rankTab != null && !rankTab.isClickable()) {
                rankTab = (View) rankTab.getParent();
            }
            if (rankTab != null) {
                System.out.println("== tap 父母榜");
                rankTab.performClick();
                settle();
                print(screen);
            }
        } finally {
            // Stopped even when a screen throws, so port 8089 is free for the next run.
            server.stop();
        }
    }

    /**
     * Twenty rounds of idling plus 100 ms sleeps give about two seconds for work on other threads
     * to finish and post to the main looper. Idling alone would not wait for them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    /**
     * The class name is followed by a finished marker, so a splash that moved on is still visible
     * in the output.
     */
    private static void print(Activity screen) {
        System.out.println("== screen " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        // A dialog has its own window, outside the activity's decor view, so the latest showing
        // one is walked separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("\n  [dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getLatestToast() != null) {
            texts.append("\n  [toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        // Every text is added with a leading newline, so the first one is stripped and the block
        // starts on its own line under the screen header.
        System.out.println(texts.toString().replaceFirst("^\n", ""));
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE cuts off its whole subtree, whatever the children's own
        // visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so blank labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
