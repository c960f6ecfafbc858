/*
 * Robolectric tests of the ranking tab, a person's page and the help screen, talking over HTTP to
 * a StandInServer on local port 8089 that each test starts as it needs. Some tests run the server
 * on 8090 behind a Front on 8089, which can hold, fail or cut short answers and collects uncaught
 * throwables. settle gives both network threads and the main looper time. tap finds a shown text,
 * climbs to a clickable ancestor, clicks and settles, while pull and loadMore drive the list. post
 * and http write or read records directly for setup and checks.
 */
package com.elsatia.babyface.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.elsatia.babyface.R;
import com.elsatia.babyface.model.FaceScoreModel;
import com.elsatia.babyface.util.CommonUtil;
import com.jelly.mango.MangoActivity;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ranking tab, a person's page and the help screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RankPersonalHelpTest {
    /**
     * Set as ANDROID_ID before each test; the tests compare it with record owners, the help
     * screen's text and the clipboard.
     */
    static final String DEVICE = "5a1e0f3b9c2d4e61";
    /**
     * Base URL that http() and post() use; it is the Front's port when one runs.
     */
    static final String BASE = "http://127.0.0.1:8089/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test starts one; the ranking test begins with none running to see the failure
     * path.
     */
    StandInServer server;

    @Before
    public void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Fifteen rounds of 100 ms real sleep plus 100 ms of main looper time, about 1.5 s, so network
     * threads can answer and their posted UI work then runs.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The shown TextView with this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The text is the assertion message, so a miss names what was sought; the climb reaches the
     * nearest clickable ancestor, such as a list row.
     */
    public static void tap(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Scrolls to the list's top and pulls it down. */
    static void pull(ListView list) throws InterruptedException {
        list.setSelection(0);
        settle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 60; y <= 420; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 420, 0));
        settle();
    }

    /** Scrolls to the list's end and taps 加载更多. */
    static void loadMore(ListView list) throws InterruptedException {
        // count - 2 brings the last rows and the footer into view so its text can be found.
        list.setSelection(list.getCount() - 2);
        settle();
        tap(list, "加载更多");
        // Selects again because the count may have grown after the load.
        list.setSelection(list.getCount() - 2);
        settle();
    }

    /**
     * The list wraps its adapter in a HeaderViewListAdapter for its footer; the inner adapter
     * counts only records and ads.
     */
    static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * The app's port in front of a stand-in on another port: passes each request on, after
     * holding it while hold is set, unless answer is set: then status 500 with that body, declared
     * as length bytes long. Meanwhile it records what any thread throws uncaught.
     */
    static class Front implements HttpHandler {
        final StandInServer standIn;
        /**
         * Takes port 8089, so it fails to start if another server still holds it.
         */
        final HttpServer http = HttpServer.create(new InetSocketAddress(8089), 0);
        /**
         * Counts requests that reached the hold.
         */
        final AtomicInteger held = new AtomicInteger();
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        /**
         * Written on the test thread and read on handler threads, hence volatile.
         */
        volatile CountDownLatch hold;
        volatile String answer;
        volatile long length;

        Front(StandInServer standIn) throws IOException {
            this.standIn = standIn;
            http.createContext("/", this);
            // A cached pool lets a held request wait without blocking other requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            // Replaces the handler for the whole JVM; stop() puts null back.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    thrown.set(e);
                }
            });
        }

        /** Closes the screen while a request is held, then lets it go on: what was thrown, or null. */
        Throwable leave(ActivityController<?> screen) throws InterruptedException {
            // Destroys the screen while the request waits, then releases it; 1 s lets the answer
            // come back and any thread fail before the check.
            screen.pause().stop().destroy();
            hold.countDown();
            Thread.sleep(1000);
            return thrown.get();
        }

        void stop() {
            Thread.setDefaultUncaughtExceptionHandler(null);
            http.stop(0);
        }

        /**
         * Runs on a pool thread for each request.
         */
        public void handle(HttpExchange exchange) throws IOException {
            if (hold != null) {
                held.incrementAndGet();
                try {
                    // An interrupted wait returns without sending any answer.
                    hold.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (answer == null) {
                standIn.handle(exchange);
                return;
            }
            // length 4 matches the four bytes of "oops"; a larger length declares more than is
            // sent, so the body ends short when the exchange closes.
            exchange.sendResponseHeaders(500, length);
            exchange.getResponseBody().write(answer.getBytes("UTF-8"));
            exchange.close();
        }
    }

    /**
     * Score, age, beauty and likeCount are JSON strings; the name is "name" plus the score, so
     * rows can be told apart by name.
     */
    static String record(String id, int score) {
        return "{\"androidID\":\"" + id + "\",\"faceName\":\"name" + score + "\",\"score\":\"" + score
                + "\",\"age\":\"31\",\"beauty\":\"72\",\"faceshape\":\"鹅蛋脸\",\"likeCount\":\"3\"}";
    }

    static void post(String record) throws IOException {
        http("POST", "records", record.getBytes("UTF-8"));
    }

    /**
     * Reads the whole body as one string; HttpURLConnection's getInputStream throws IOException on
     * an error status.
     */
    static String http(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void rankingRetriesPagesBestFirstRefreshesAndOpensPerson() throws Exception {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        View root = tabs.getWindow().getDecorView();
        tap(root, "父母榜");
        // With no server running, opening the ranking tab gives the failure toast.
        assertEquals("获取数据失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());

        server = StandInServer.start(8089);
        // Scores run from 100 to 2500, so best-first the top row is name2500 and the last is
        // name100.
        for (int i = 1; i <= 25; i++) {
            post(record("d" + i, i * 100));
        }
        // The retry text is tapped once the server has records.
        tap(root, "加载失败，点击重试");
        ListView list = root.findViewById(R.id.listview_rank_content);
        // The first page holds 20 rows.
        assertEquals(20, rows(list).getCount());
        View first = rows(list).getView(0, null, list);
        assertEquals("1", ((TextView) first.findViewById(R.id.textview_rank_number)).getText().toString());
        assertEquals("name2500", ((TextView) first.findViewById(R.id.textview_rank_name)).getText().toString());

        post(record("best", 9000));
        // A pull refreshes from the first page: the new best 9000 comes first and the count stays
        // 20.
        pull(list);
        assertEquals("name9000", ((FaceScoreModel) rows(list).getItem(0)).getFaceName());
        assertEquals(20, rows(list).getCount());
        loadMore(list);
        // The second page adds the remaining 6 of 26 records.
        assertEquals(26, rows(list).getCount());
        assertEquals("name100", ((FaceScoreModel) rows(list).getItem(25)).getFaceName());
        loadMore(list);
        // A further load adds nothing, and the load-more text is no longer shown.
        assertEquals(26, rows(list).getCount());
        assertNull(find(list, "加载更多"));

        rows(list).getView(0, null, list).performClick();
        Intent person = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("best", JSON.parseObject(person.getStringExtra("FaceScoreJson")).getString("androidID"));

        server.stop();
        server = StandInServer.start(8089);
        // A restarted server has no records, so the refresh shows the empty text.
        pull(list);
        assertNotNull(find(root, "暂无数据"));
    }

    @Test
    public void personShowsRecordAvatarArtViewerAndOwnersButton() throws Exception {
        server = StandInServer.start(8089);
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploads a 60 by 60 PNG and uses the URL the server returns for both avatar and art.
        String url = JSON.parseObject(http("POST", "upload?name=a.png", png.toByteArray())).getString("url");
        FaceScoreModel record = JSON.parseObject(record(DEVICE, 4800), FaceScoreModel.class);
        record.faceUrl = url;
        // Splitting on $ gives url, an empty piece, url and url; the grid shows 3 items, so the
        // empty piece is dropped.
        record.faceArtUrls = url + "$$" + url + "$" + url;

        PersonalActivity page = openPerson(record);
        assertEquals("总分：4800", ((TextView) page.findViewById(R.id.textView_personal_score)).getText().toString());
        assertEquals("魅力值：72", ((TextView) page.findViewById(R.id.textView_personal_beauty)).getText().toString());
        assertEquals("年龄：31", ((TextView) page.findViewById(R.id.textView_personal_age)).getText().toString());
        assertEquals("脸型：鹅蛋脸", ((TextView) page.findViewById(R.id.textView_personal_faceshape)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.imageview_personal_avatar)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.imageview_personal_blurBgView)).getDrawable());

        GridView grid = page.findViewById(R.id.gridview_personal_face);
        assertEquals(3, grid.getCount());
        grid.getChildAt(2).performClick();
        MangoActivity viewer = Robolectric.buildActivity(MangoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The viewer opens at the tapped picture, index 2.
        assertEquals(2, ((ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());

        View ignore = page.findViewById(R.id.button_personal_ignore);
        // The button is shown for the device's own record and leads to the help screen; for
        // another owner it is INVISIBLE.
        assertEquals(View.VISIBLE, ignore.getVisibility());
        ignore.performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        record.androidID = "someone-else";
        assertEquals(View.INVISIBLE, openPerson(record).findViewById(R.id.button_personal_ignore).getVisibility());
    }

    private PersonalActivity openPerson(FaceScoreModel record) throws InterruptedException {
        // The record travels as JSON in FaceScoreJson, the same extra the ranking row sends.
        Intent intent = new Intent(app, PersonalActivity.class).putExtra("FaceScoreJson", JSON.toJSONString(record));
        PersonalActivity page = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
        // Settles so the avatar and art images can load before the checks.
        settle();
        return page;
    }

    @Test
    public void helpShowsVersionSharesDeletesOpensPoliciesAndCopiesDeviceId() throws Exception {
        server = StandInServer.start(8089);
        post(record(DEVICE, 4800));
        post(record("other", 100));
        CommonUtil.savePreferencesSetting("FaceScore", record(DEVICE, 4800));
        // No ad callback runs in this test, so the delete dialog opens without a click on an ad.
        CommonUtil.savePreferencesSetting(BaseActivity.AdSwitchKey, "On");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        settle();
        TextView version = help.findViewById(R.id.textView_version);
        assertEquals("版本号: 3.0", version.getText().toString());

        help.findViewById(R.id.button_recommend).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The negative button leaves both the server record and the FaceScore preference.
        answerDelete(help, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(http("GET", "records", null).contains(DEVICE));
        assertNotNull(CommonUtil.getPreferencesSetting("FaceScore"));
        answerDelete(help, DialogInterface.BUTTON_POSITIVE);
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        // Only the device's own record is removed; the other remains.
        String left = http("GET", "records", null);
        assertFalse(left.contains(DEVICE));
        assertTrue(left.contains("other"));
        assertNull(CommonUtil.getPreferencesSetting("FaceScore"));
        server.stop();
        // Null keeps stopServer from stopping it a second time.
        server = null;
        answerDelete(help, DialogInterface.BUTTON_POSITIVE);
        assertEquals("清除失败了，请重试", ShadowToast.getTextOfLatestToast());

        help.findViewById(R.id.button_privacy).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("privacy_policy"));
        help.findViewById(R.id.button_protocol).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("user_protocol"));

        // A long press swaps the version text for the device id; tapping it then copies the id to
        // the clipboard.
        help.findViewById(R.id.imageView_icon_more).performLongClick();
        assertEquals(DEVICE, version.getText().toString());
        version.performClick();
        assertEquals(DEVICE, ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getText().toString());
    }

    @Test
    public void rankingKeepsItsPagesThroughBadAnswersClosedAdsAndLeaving() throws Exception {
        // The real server runs on 8090 and a Front on 8089 sits in front of it.
        server = StandInServer.start(8090);
        Front front = new Front(server);
        try {
            for (int i = 1; i <= 25; i++) {
                post(record("d" + i, i * 100));
            }
            ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
            View root = tabs.get().getWindow().getDecorView();
            tap(root, "父母榜");
            ListView list = root.findViewById(R.id.listview_rank_content);
            // An error page, a cut-off body, then no server: each load-more after them asks page 2.
            front.answer = "oops";
            front.length = 4;
            loadMore(list);
            front.length = 100;
            loadMore(list);
            front.answer = null;
            // Stopping the Front's listener leaves nothing on 8089, so the next load fails
            // outright.
            front.http.stop(0);
            loadMore(list);
            assertEquals("获取数据失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
            // A new Front takes port 8089 again and also replaces the default uncaught handler.
            front = new Front(server);
            loadMore(list);
            // 20 + 5 rows, so the failed loads did not skip page 2.
            assertEquals(25, rows(list).getCount());

            // Two ads placed, then closed in order: only the ad rows go.
            RankFragment rank = (RankFragment) tabs.get().getSupportFragmentManager().getFragments().get(1);
            NativeExpressADView first = new NativeExpressADView(app), second = new NativeExpressADView(app);
            // Each call places one ad row, so two calls give 25 + 2 = 27.
            rank.onADLoaded(Collections.singletonList(first));
            rank.onADLoaded(Collections.singletonList(second));
            assertEquals(27, rows(list).getCount());
            rank.onADClosed(first);
            rank.onADClosed(second);
            assertEquals(25, rows(list).getCount());
            for (int i = 0; i < 25; i++) {
                assertFalse(((FaceScoreModel) rows(list).getItem(i)).isAD());
            }

            // Left while a refresh is on its way: its answer is dropped.
            front.hold = new CountDownLatch(1);
            pull(list);
            // Exactly one refresh request reached the hold.
            assertEquals(1, front.held.get());
            assertNull(front.leave(tabs));
        } finally {
            front.stop();
        }
    }

    @Test
    public void deleteGateOpensOnceAnAdIsClickedOrWhenNoneLoads() throws Exception {
        CommonUtil.savePreferencesSetting(BaseActivity.AdSwitchKey, "On");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Once an ad has been received and not clicked, delete is refused with a toast.
        help.onADReceive();
        assertFalse(confirms(help));
        assertEquals("请先点击广告支持一下再进行清除数据", ShadowToast.getTextOfLatestToast());
        // After a click and leaving the app, a further receive no longer closes the gate.
        help.onADClicked();
        help.onADLeftApplication();
        help.onADReceive();
        assertTrue(confirms(help));

        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onADReceive();
        // A closed ad also opens the gate, after a settle.
        help.onADClosed();
        settle();
        assertTrue(confirms(help));
    }

    /** Taps delete: true when the confirm dialog shows (then dismissed). */
    private static boolean confirms(HelpActivity help) {
        // The latest dialog may be an older one, so it also has to be showing; dismissing it keeps
        // a later call from seeing it.
        help.findViewById(R.id.button_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean shown = dialog != null && dialog.isShowing();
        if (shown) {
            dialog.dismiss();
        }
        return shown;
    }

    /**
     * The chosen button answers the confirm dialog; settle then leaves time for the delete request
     * and its toast.
     */
    private void answerDelete(HelpActivity help, int button) throws InterruptedException {
        help.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }
}
