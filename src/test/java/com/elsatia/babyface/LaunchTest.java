/*
 * Drives SplashActivity and TabActivity under Robolectric. It covers the launch with and without a
 * server on port 8089 answering, and the policy dialog's agree, decline and link behaviour. It
 * also checks tab switching by hiding and showing two fragments, and the double back press that
 * exits. settle idles with real sleeps so that background requests can post their answers; tests
 * that need no network idle just once.
 */
package com.elsatia.babyface;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsatia.babyface.ui.FaceFragment;
import com.elsatia.babyface.ui.RankFragment;
import com.elsatia.babyface.ui.TabActivity;
import com.elsatia.babyface.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static com.elsatia.babyface.ui.RankPersonalHelpTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's splash and the home tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fifteen rounds of 100 ms give about 1.5 s for background requests to answer and post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private SplashActivity launch() throws InterruptedException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher is the splash, then builds it with that same
        // intent.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        settle();
        return splash;
    }

    @Test
    public void launcherGoesOnToHomeTabsWithAndWithoutTheSplashAd() throws Exception {
        // No server: the ad switch is saved off and the splash jumps straight on.
        SplashActivity splash = launch();
        assertEquals("Off", CommonUtil.getPreferencesSetting("AdSwitch"));
        // getNextStartedActivity takes the entry off the queue, so each check sees only starts
        // made since the previous one.
        assertEquals(TabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The server turns the switch on; on the next start the splash ad fails and jumps on.
        StandInServer server = StandInServer.start(8089);
        try {
            // This first launch with the server only stores On. A second launch is then needed to
            // run the splash with the switch already On.
            launch();
            assertEquals("On", CommonUtil.getPreferencesSetting("AdSwitch"));
            // Drops the starts left by the previous launch, so the assertion below reads only the
            // second launch's start.
            shadowOf(app).clearNextStartedActivities();
            splash = launch();
            assertEquals(TabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void policyAgreedOnceIsNotShownAgain() {
        Robolectric.buildActivity(TabActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's dismissal is posted, so the looper is idled before checking that it closed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // Agreement carries over to a new TabActivity: no second dialog is shown, so the count
        // stays at 1 and the screen stays open.
        TabActivity again = Robolectric.buildActivity(TabActivity.class).setup().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(again.isFinishing());
    }

    @Test
    public void policyDeclinedClosesEveryScreen() {
        TabActivity first = Robolectric.buildActivity(TabActivity.class).setup().get();
        TabActivity second = Robolectric.buildActivity(TabActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The declined dialog belongs to the second screen, yet both screens must finish and the
        // refusal toast must show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("同意之后才可继续使用"));
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void policyLinksOpenTheirPages() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // spans fills links from the first TextView in the dialog that carries clickable spans,
        // and returns that view to pass as the widget to onClick.
        List<ClickableSpan> links = new ArrayList<>();
        TextView message = spans(ShadowDialog.getLatestDialog().getWindow().getDecorView(), links);
        // Exactly two links. The first must start a page whose address ends in user_protocol, and
        // the second an ACTION_VIEW ending in privacy_policy.
        assertEquals(2, links.size());
        links.get(0).onClick(message);
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().endsWith("user_protocol"));
        links.get(1).onClick(message);
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("privacy_policy"));
    }

    /**
     * Depth-first search that stops at the first TextView holding at least one ClickableSpan, so
     * links in later views are never gathered.
     */
    private static TextView spans(View view, List<ClickableSpan> links) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] found = text.getSpans(0, text.length(), ClickableSpan.class);
            // A Spanned text without clickable spans does not stop the search, which goes on to
            // the children.
            if (found.length > 0) {
                for (ClickableSpan span : found) {
                    links.add(span);
                }
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView message = spans(((ViewGroup) view).getChildAt(i), links);
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    @Test
    public void tabsSwapTheFragmentsInTheContainer() throws InterruptedException {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Dismissed without an answer, so the screen stays open for tapping.
        ShadowDialog.getLatestDialog().dismiss();
        View container = tabs.findViewById(R.id.home_container);
        // The manager's list order is not relied on: whichever of the first two is a FaceFragment
        // is face, and the other must be a RankFragment.
        List<Fragment> fragments = tabs.getSupportFragmentManager().getFragments();
        Fragment face = fragments.get(0) instanceof FaceFragment ? fragments.get(0) : fragments.get(1);
        Fragment rank = face == fragments.get(0) ? fragments.get(1) : fragments.get(0);
        assertTrue(rank instanceof RankFragment);
        // Both fragments share home_container. A switch only toggles isHidden, so each view's
        // parent stays that container.
        assertEquals(container, face.getView().getParent());
        assertFalse(face.isHidden());
        assertTrue(rank.isHidden());

        tap(tabs.getWindow().getDecorView(), "父母榜");
        ShadowLooper.idleMainLooper();
        assertTrue(face.isHidden());
        assertFalse(rank.isHidden());
        assertEquals(container, rank.getView().getParent());

        tap(tabs.getWindow().getDecorView(), "测模样");
        ShadowLooper.idleMainLooper();
        assertFalse(face.isHidden());
        assertTrue(rank.isHidden());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The first press only warns with a toast. After 2.1 s the two-second window has lapsed,
        // so the second press warns again, adding one toast, and does not finish. The third press
        // comes right after it, inside the window, and finishes.
        tabs.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        Thread.sleep(2100);
        tabs.onBackPressed();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }
}
