/*
 * Covers the earlier HomeActivity to MainActivity flow with its detail, share board and try-again
 * buttons, and the two share callback screens. It also covers NewsFragment with its category pager
 * and lists. Photos reach the screens through Robolectric's activity-result plumbing. pick answers
 * the parent menu, the picker request and the crop request in that order, and photo builds the
 * bitmaps handed back. Tests that need the network start a server on port 8089, and the @After
 * hook stops it whatever the outcome.
 */
package com.elsatia.babyface.ui;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.elsatia.babyface.MainActivity;
import com.elsatia.babyface.R;
import com.elsatia.babyface.WBShareActivity;
import com.elsatia.babyface.WXEntryActivity;
import com.elsatia.babyface.model.NewsModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

import static com.elsatia.babyface.ui.RankPersonalHelpTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The earlier home and result screens, share callbacks and the news screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EarlierVersionTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need the network; stopServer skips it when null.
     */
    StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A picture with contrast; the stand-in finds a man where blue outweighs red. */
    static Bitmap photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The given color is kept in the right half, while the left 60 of the 120 columns are
        // painted 0xFFEEEEEE, so the picture is never one flat color.
        int[] light = new int[60 * 120];
        Arrays.fill(light, 0xFFEEEEEE);
        bitmap.setPixels(light, 0, 60, 0, 0, 60, 120);
        return bitmap;
    }

    /** Taps a parent, picks a menu entry, then answers the picker and the crop. */
    private void pick(Activity home, int parent, int entry, Intent picked, Bitmap cropped) throws Exception {
        home.findViewById(parent).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        ShadowActivity shadow = shadowOf(home);
        // The first request started for a result is the picker. Answering it RESULT_OK with picked
        // must make the screen start a crop, which is answered with the bitmap under the extra
        // data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    @Test
    public void earlierHomeDetectsAndOpensResultWithDetailShareBoardAndTryAgain() throws Exception {
        server = StandInServer.start(8089);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // A crop that returns no bitmap leaves the slot as it was.
        pick(home, R.id.rl_home_dad, 0, null, null);
        // Entry 0 is answered with no intent and entry 1 with a content Uri. Both must still lead
        // on to a crop request, which pick asserts.
        pick(home, R.id.rl_home_dad, 0, null, photo(0xFF2040C0));
        pick(home, R.id.rl_home_mom, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")), photo(0xFFC04020));
        home.findViewById(R.id.radio_girl).performClick();
        home.findViewById(R.id.button_prediction).performClick();
        settle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true in getBooleanExtra means a missing extra would fail here just as a
        // wrong one would.
        assertFalse(intent.getBooleanExtra("IsChildBoy", true));

        MainActivity result = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertNotNull(((ImageView) result.findViewById(R.id.imageview_dad)).getDrawable());
        assertNotNull(((ImageView) result.findViewById(R.id.imageview_mom)).getDrawable());
        // Kept so the face screen's picture can be compared pixel for pixel below.
        Bitmap baby = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.imageview_child)).getDrawable()).getBitmap();

        result.findViewById(R.id.button_detail).performClick();
        Intent detail = shadowOf(result).getNextStartedActivity();
        // The detail intent names an image whose name starts with child_2_. FaceActivity must show
        // the same pixels as the result screen, which sameAs checks.
        assertTrue(detail.getStringExtra("FaceImageName").startsWith("child_2_"));
        FaceActivity face = Robolectric.buildActivity(FaceActivity.class, detail).setup().get();
        assertTrue(baby.sameAs(((BitmapDrawable) ((ImageView) face.findViewById(R.id.imageView_face)).getDrawable()).getBitmap()));
        settle();
        // The score text only arrives after the server answers, hence the settle before reading
        // it.
        assertTrue(((TextView) face.findViewById(R.id.textView_score)).getText().toString().startsWith("总分"));

        result.findViewById(R.id.button_share).performClick();
        ShadowAlertDialog board = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertArrayEquals(new CharSequence[]{"微信", "朋友圈", "新浪微博", "QQ"}, board.getItems());
        board.clickOnItem(3);
        // The share goes out as a chooser that wraps an ACTION_SEND under EXTRA_INTENT. Item 3 on
        // the board is QQ, and RESULT_OK brings its success toast.
        Intent send = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(result).receiveResult(send, Activity.RESULT_OK, null);
        assertEquals("QQ 分享成功啦", ShadowToast.getTextOfLatestToast());
        result.findViewById(R.id.button_share).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Item 0 is 微信. Answering RESULT_CANCELED gives a cancel toast that names that target.
        shadowOf(result).receiveResult(shadowOf(result).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("微信 分享取消了", ShadowToast.getTextOfLatestToast());

        result.findViewById(R.id.button_again).performClick();
        // Try-again simply finishes the result screen.
        assertTrue(result.isFinishing());
    }

    @Test
    public void shareCallbacksFromOtherAppsClose() {
        // Both callback screens finish as soon as they are set up.
        assertTrue(Robolectric.buildActivity(WBShareActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void newsShowsCategoriesListsRefreshesLoadsMoreAndOpensArticle() throws Exception {
        server = StandInServer.start(8089);
        // A bare FragmentActivity hosts the fragment in android.R.id.content. commitNow adds it at
        // once, before settle lets the category requests answer.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewsFragment news = new NewsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        settle();
        View root = host.getWindow().getDecorView();
        for (String category : new String[]{"美文", "段子", "星座", "美食", "女人"}) {
            assertNotNull(category, find(root, category));
        }
        ListView list = shownList(news);
        // Trace of the counts: the first page has 20 rows, one load-more brings 25, a second adds
        // none and 加载更多 can no longer be found, and a pull refresh goes back to 20.
        assertEquals(20, rows(list).getCount());
        loadMore(list);
        assertEquals(25, rows(list).getCount());
        loadMore(list);
        assertEquals(25, rows(list).getCount());
        assertNull(find(list, "加载更多"));
        pull(list);
        assertEquals(20, rows(list).getCount());
        // Tapping the first row must start an ACTION_VIEW on that article's address.
        rows(list).getView(0, null, list).performClick();
        Intent article = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals(BASE + "articles/8001", article.getDataString());

        ((ViewPager) root.findViewById(R.id.viewpager_news_content)).setCurrentItem(2);
        settle();
        // Page index 2 has its own list, so the first title and a count of 3 show that this page's
        // data replaced the earlier page's.
        list = shownList(news);
        assertEquals("本周十二星座运势", ((NewsModel) rows(list).getItem(0)).title);
        assertEquals(3, rows(list).getCount());

        // Its view made anew, as when a tab is left and shown again, the pages show in the new pager.
        host.getSupportFragmentManager().beginTransaction().detach(news).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(news).commitNow();
        settle();
        ViewPager pager = root.findViewById(R.id.viewpager_news_content);
        // A pager with children shows that the pages were attached to the newly made view.
        assertTrue(pager.getChildCount() > 0);
    }

    /** The list of the page the pager shows, whichever manager holds the pages. */
    private static ListView shownList(NewsFragment news) {
        // Pages may sit in the fragment's child manager or in the host's manager, so both are
        // searched. The first SingleNewsFragment with its user-visible hint set is taken, and null
        // comes back when none has it.
        List<Fragment> pages = new ArrayList<>(news.getChildFragmentManager().getFragments());
        pages.addAll(news.getFragmentManager().getFragments());
        for (Fragment page : pages) {
            if (page instanceof SingleNewsFragment && page.getUserVisibleHint()) {
                return page.getView().findViewById(R.id.listview_news_content);
            }
        }
        return null;
    }
}
