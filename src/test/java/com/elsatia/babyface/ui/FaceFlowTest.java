/*
 * Robolectric tests drive the home tab's two photo slots, the prediction, the result screen and
 * the face-score page against a StandInServer on local port 8089, which each test starts in
 * startServer and stops in stopServer. The helpers run in a set order: home builds the TabActivity
 * into tab, menu taps a slot for its chooser dialog, and started idles the main looper before
 * taking the next activity started for a result. shoot and crop then write a synthetic JPEG to the
 * path that intent names and return RESULT_OK. waitFor polls asynchronous work, and lines
 * recomputes the expected score text from FaceDetect's answer.
 */
package com.elsatia.babyface.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elsatia.babyface.R;
import com.elsatia.babyface.util.AuthService;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.FaceDetect;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking photos, predicting, the result and the face score, with the stand-in server (male where
 * blue outweighs red; one colour: no face).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFlowTest {
    /**
     * ARGB picture colours: MALE has red 0x30 under blue 0xC0, FEMALE has red 0xC0 over blue 0x60,
     * and DARK has red 0x80 over blue 0x40, so it is darker than FEMALE. GREY has equal channels
     * and is also used for the centre block, so its pictures are a single colour.
     */
    private static final int MALE = 0xFF3060C0, FEMALE = 0xFFC03060, DARK = 0xFF801040, GREY = 0xFF808080;
    /**
     * Shared Robolectric application, used for the content resolver, the files directory, granted
     * permissions and the record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests that move or restart the server replace this field, so stopServer always stops the
     * current one.
     */
    private StandInServer server;
    /**
     * Set by home(); menu, started, crop and shoot all read it, so home must run before any of
     * them.
     */
    private TabActivity tab;

    /**
     * Condition polled by waitFor; ok may throw, for example the IOException from ranked().
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void startServer() throws IOException {
        // Port 8089 is the one the app and ranked() talk to; tests that need a Front in between
        // stop this server and restart it on 8090.
        server = StandInServer.start(8089);
        // Fixes the device's ANDROID_ID so the androidID in posted records is predictable across
        // runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ee4b1e2");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs at most 100 rounds, each idling the main looper and sleeping 50 ms, about 5 s in total.
     * It then calls check.ok() once more inside assertTrue, so a timeout fails as an assertion.
     * The check may therefore run up to 101 times and must give the same answer when repeated.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /** A camera JPEG (EXIF 6: turn 90 degrees) of colour bg with a light block, or all GREY. */
    private static void picture(String path, int bg, int w, int h) throws IOException {
        // ARGB_8888 canvas of w by h, filled with bg.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(bg);
        // Half the width times half the height, with integer division: 120 by 90 gives 60 * 45 =
        // 2700 pixels, and 100 by 100 gives 2500.
        int[] block = new int[w / 2 * (h / 2)];
        // A light block unless the picture is GREY, so a GREY picture stays one colour throughout.
        Arrays.fill(block, bg == GREY ? GREY : 0xFFF0D0B0);
        // Stride w/2, placed at (w/4, h/4) with size w/2 by h/2, so the block is centred: for 120
        // by 90 it covers x 30 to 89 and y 22 to 66.
        bitmap.setPixels(block, 0, w / 2, w / 4, h / 4, w / 2, h / 2);
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The EXIF tag can only be written into an existing, closed JPEG, so it comes after the
        // file is written. Orientation 6 means a 90-degree turn: later asserts read a width of 90
        // from a 120 by 90 camera picture.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
    }

    /**
     * File path of the EXTRA_OUTPUT uri the app put on its camera or crop intent; the test writes
     * its picture there in place of the other app.
     */
    private static String output(Intent intent) {
        return ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private ActivityController<TabActivity> home() {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        tab = controller.get();
        return controller;
    }

    /**
     * A tap on a slot shows an AlertDialog. In these tests item 0 leads to the camera capture and
     * item 1 to the gallery pick.
     */
    private AlertDialog menu(int slot) {
        click(tab, slot);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles first so a start posted to the main looper has happened; returns null when nothing was
     * started for a result.
     */
    private ShadowActivity.IntentForResult started() {
        ShadowLooper.idleMainLooper();
        return shadowOf(tab).getNextStartedActivityForResult();
    }

    /**
     * Serves the crop the app starts after a camera or gallery result: a 100 by 100 picture at its
     * output path, then RESULT_OK with an empty Intent. Clearing the application's started
     * activities afterwards leaves later getNextStartedActivity calls seeing only new starts.
     */
    private void crop(int bg) throws IOException {
        ShadowActivity.IntentForResult crop = started();
        picture(output(crop.intent), bg, 100, 100);
        shadowOf(tab).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        shadowOf(app).clearNextStartedActivities();
    }

    /** A camera picture for the slot, then the crop. */
    private void takePhoto(int slot, int bg) throws IOException {
        // Item 0 of the slot's menu is the camera.
        shadowOf(menu(slot)).clickOnItem(0);
        shoot(bg);
    }

    /**
     * The camera answers with null data because the picture is already in the EXTRA_OUTPUT file;
     * crop(bg) then answers the crop that follows.
     */
    private void shoot(int bg) throws IOException {
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        picture(output(camera.intent), bg, 120, 90);
        shadowOf(tab).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(bg);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each listed ImageView must hold a drawable, that is, a picture has been set.
     */
    private static void shown(Activity activity, int... ids) {
        for (int id : ids) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
    }

    /**
     * Reads a bitmap the app stored in its files directory; the decode gives null when the file is
     * absent, so a following getWidth fails.
     */
    private Bitmap saved(String name) {
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), name).getPath());
    }

    /**
     * A permission request from the app appears as a started DexterActivity; building it from that
     * intent lets its rationale dialog and permission callback run under the test.
     */
    private DexterActivity dexter() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
    }

    /**
     * Detection runs off the main thread, so after the click it polls until some activity has been
     * started and returns that intent.
     */
    private Intent predict() throws Exception {
        click(tab, R.id.button_prediction);
        waitFor(new Check() {
            public boolean ok() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Both parents by camera, the girl chosen or not, then predict. */
    private Intent predicted(int dad, int mom, boolean girl) throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        home();
        takePhoto(R.id.rl_home_dad, dad);
        takePhoto(R.id.rl_home_mom, mom);
        if (girl) {
            click(tab, R.id.radio_girl);
        }
        return predict();
    }

    /**
     * Opens the result screen from the intent that the prediction started.
     */
    private static MainActivity result(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void detectionAnsweredAfterLeavingIsDropped() throws Exception {
        server.stop();
        server = StandInServer.start(8090);
        RankPersonalHelpTest.Front front = new RankPersonalHelpTest.Front(server);
        try {
            shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
            ActivityController<TabActivity> home = home();
            takePhoto(R.id.rl_home_dad, MALE);
            takePhoto(R.id.rl_home_mom, FEMALE);
            // The hold is set only after both photos, so just the prediction's requests are held.
            front.hold = new CountDownLatch(1);
            click(tab, R.id.button_prediction);
            // Waits up to about 5 s for the first request to reach the hold.
            for (int i = 0; i < 100 && front.held.get() == 0; i++) {
                Thread.sleep(50);
            }
            // leave destroys the home screen, releases the request and waits 1 s; no thread may
            // have thrown uncaught in that time.
            assertNull(front.leave(home));
        } finally {
            // Restores the default uncaught handler and frees port 8089; stopServer then stops the
            // 8090 server.
            front.stop();
        }
    }

    @Test
    public void cameraAndGalleryPhotosFillTheSlots() throws Exception {
        home();
        // Refused before, the rationale comes first: cancel refuses with a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        shadowOf(menu(R.id.rl_home_dad)).clickOnItem(0);
        dexter();
        // The negative button refuses: no camera is started, and a toast containing the permission
        // text appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(started());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请先允许应用的相机权限和存储权限"));

        // Continue asks the system; allowed (0), the camera opens.
        shadowOf(menu(R.id.rl_home_dad)).clickOnItem(0);
        DexterActivity dexter = dexter();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The permissions that DexterActivity asked the system for, with their request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        shadowOf(app).clearNextStartedActivities();
        // new int[2] holds two zeros, PackageManager.PERMISSION_GRANTED, one result for each of
        // two asked permissions.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        shoot(MALE);
        assertEquals("爸爸照片 √", text(tab, R.id.textview_home_dad));
        shown(tab, R.id.imageview_home_dad, R.id.imageview_home_dad_bg);
        // The 120 by 90 camera picture with EXIF 6 is stored 90 wide, so the app applied the turn.
        assertEquals(90, saved("DadFaceArtImage.jpg").getWidth());

        // The gallery answers a media store uri naming the file.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.jpg");
        // Inserts a media store row to get a content uri; the DATA column then names the file
        // behind it.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The media store path may point into directories that do not exist yet.
        file.getParentFile().mkdirs();
        picture(file.getPath(), FEMALE, 80, 60);
        // Makes opening the uri through the resolver read the picture just written.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // Item 1 of the menu is the gallery pick.
        shadowOf(menu(R.id.rl_home_mom)).clickOnItem(1);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick answers with the media store uri as its data, the way a gallery does.
        shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        crop(FEMALE);
        assertEquals("妈妈照片 √", text(tab, R.id.textview_home_mom));
        // 80 by 60 turned by EXIF 6 gives width 60.
        assertEquals(60, saved("MomFaceArtImage.jpg").getWidth());
    }

    @Test
    public void predictChecksBothPhotosThenOpensTheResult() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        home();
        click(tab, R.id.button_prediction);
        // With no photo in either slot, the prediction only toasts and starts nothing.
        assertEquals("请先选择父母皂片", ShadowToast.getTextOfLatestToast());

        takePhoto(R.id.rl_home_mom, FEMALE);
        // The first expected toast contains the checked character, so dad gets a FEMALE picture;
        // the second gets GREY, one colour, in which the server finds no face.
        for (final String toast : new String[]{"爸爸要选男性照片哦", "爸爸的照片要对准人脸哦"}) {
            takePhoto(R.id.rl_home_dad, toast.contains("男") ? FEMALE : GREY);
            click(tab, R.id.button_prediction);
            waitFor(new Check() {
                public boolean ok() {
                    return toast.equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // Leaves 500 ms and a looper idle for a late start to appear before asserting that
            // none happened.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        // A restarted server knows no token from before: both callers show their failure text.
        server.stop();
        // Same port, so the app reaches the new server with the token it already holds.
        server = StandInServer.start(8089);
        takePhoto(R.id.rl_home_dad, MALE);
        click(tab, R.id.button_prediction);
        waitFor(new Check() {
            public boolean ok() {
                return "出错啦~ 再试下呗".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The face page for a child picture name fails detection in the same way, shown in its
        // detect label.
        final FaceActivity child = face(new Intent(app, FaceActivity.class).putExtra("FaceImageName", "child_1_1"));
        waitFor(new Check() {
            public boolean ok() {
                return "人脸检测失败咯~".equals(text(child, R.id.textView_detect));
            }
        });
        // Authenticates again against the restarted server and waits 500 ms before the prediction
        // is retried.
        AuthService.auth();
        Thread.sleep(500);

        // The girl radio makes the result intent carry IsChildBoy false.
        click(tab, R.id.radio_girl);
        Intent result = predict();
        assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(result.getBooleanExtra("IsChildBoy", true));
        assertTrue(result.getBooleanExtra("FaceShare", false));
    }

    @Test
    public void resultShowsAGirlFlipsSharesAndCloses() throws Exception {
        // MALE dad, FEMALE mom and the girl chosen, so the child's detail page is asked for a
        // child_2_ picture; a boy gets child_1_ in detailsScoreAndRankTheBestParent.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, predicted(MALE, FEMALE, true)).setup();
        MainActivity main = screen.get();
        shown(main, R.id.imageview_main_dad, R.id.imageview_main_mom, R.id.imageview_main_child, R.id.imageview_main_bg);
        click(main, R.id.textview_main_child_detail);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("FaceImageName").startsWith("child_2_"));

        // After 2 s one card turns over to its explanation.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Either card may turn. The asserts check that dad's explanation and his flip side agree,
        // and that mom's explanation is gone exactly when dad's is shown.
        boolean dadTurned = main.findViewById(R.id.textview_main_dad_explain).getVisibility() == View.VISIBLE;
        assertEquals(dadTurned, main.findViewById(R.id.rl_main_dad_flip).getVisibility() == View.GONE);
        assertEquals(dadTurned, main.findViewById(R.id.textview_main_mom_explain).getVisibility() == View.GONE);

        click(main, R.id.button_main_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Bitmap shot = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared image file is a capture of the child card, as tall as its layout.
        assertEquals(main.findViewById(R.id.rl_main_child).getHeight(), shot.getHeight());
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());

        click(main, R.id.button_main_again);
        assertTrue(main.isFinishing());
        // Closed, it turns no card over any more.
        View dadSide = main.findViewById(R.id.textview_main_dad_explain), momSide = main.findViewById(R.id.textview_main_mom_explain);
        // Packs both visibilities into one int as dad * 100 + mom, with VISIBLE 0, INVISIBLE 4 and
        // GONE 8: dad GONE and mom VISIBLE gives 800.
        int sides = dadSide.getVisibility() * 100 + momSide.getVisibility();
        screen.pause().stop().destroy();
        // Six seconds after destroy cover at least one more flip interval; the packed value must
        // not change.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(sides, dadSide.getVisibility() * 100 + momSide.getVisibility());
    }

    private static FaceActivity face(Intent intent) {
        FaceActivity face = Robolectric.buildActivity(FaceActivity.class, intent).setup().get();
        // One second of looper time lets the page's posted work start before the caller polls it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return face;
    }

    /** The score lines worked out from the server's detection of the picture. */
    private static String lines(Bitmap picture) throws Exception {
        // JPEG at quality 80 is sent straight to FaceDetect.detect; the first face of its result
        // array is used.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        JSONObject face = JSON.parseObject(FaceDetect.detect(out.toByteArray())).getJSONArray("result").getJSONObject(0);
        JSONObject shape = null;
        // Keeps the shape with the highest probability; with strict > a tie keeps the earlier one.
        for (Object o : face.getJSONArray("faceshape")) {
            if (shape == null || ((JSONObject) o).getDoubleValue("probability") > shape.getDoubleValue("probability")) {
                shape = (JSONObject) o;
            }
        }
        int age = face.getIntValue("age"), beauty = face.getIntValue("beauty");
        // Index in the type list; the five display names in the split string below follow the same
        // order.
        int i = Arrays.asList("square", "triangle", "oval", "heart", "round").indexOf(shape.getString("type"));
        // Starts at 4000, takes 50 off above age 55, adds beauty times 10, and adds 100 for oval
        // (index 2) or 30 for heart (index 3): age 30, beauty 70 and oval give 4000 + 700 + 100 =
        // 4800.
        int score = 4000 - (age > 55 ? 50 : 0) + beauty * 10 + (i == 2 ? 100 : i == 3 ? 30 : 0);
        return "总分: " + score + "|魅力值: " + beauty + "|年龄: " + age + "|脸型:" + "方脸 三角形类型 鹅蛋脸 心型脸 圆脸".split(" ")[i];
    }

    /**
     * Joins the four text views with | in the same layout as lines() builds, so one string
     * comparison checks all four.
     */
    private static void waitForLines(final FaceActivity face, final String lines) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return lines.equals(text(face, R.id.textView_score) + "|" + text(face, R.id.textView_beauty) + "|"
                        + text(face, R.id.textView_age) + "|" + text(face, R.id.textView_faceshape));
            }
        });
    }

    /** The top record of the server's ranking, or null. */
    private static JSONObject ranked() throws IOException {
        // The \A delimiter makes next() return the whole body at once.
        Scanner in = new Scanner(new URL("http://127.0.0.1:8089/records").openStream(), "UTF-8");
        JSONArray results = JSON.parseObject(in.useDelimiter("\\A").next()).getJSONArray("results");
        in.close();
        return results.isEmpty() ? null : results.getJSONObject(0);
    }

    @Test
    public void detailsScoreAndRankTheBestParent() throws Exception {
        // MALE dad, DARK mom and no girl chosen, so the result is a boy.
        MainActivity main = result(predicted(MALE, DARK, false));
        click(main, R.id.textview_main_child_detail);
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("FaceImageName").startsWith("child_1_"));
        // Expected lines come from the stored picture of dad, scored the same way the app does.
        String dadLines = lines(saved("DadFaceImage.jpg"));
        click(main, R.id.rl_main_dad);
        waitForLines(face(shadowOf(app).getNextStartedActivity()), dadLines);
        // The record is posted after the lines are shown, so the ranking is polled until it is
        // present.
        waitFor(new Check() {
            public boolean ok() throws IOException {
                return ranked() != null;
            }
        });
        JSONObject record = ranked();
        assertEquals(CommonUtil.androidID(), record.getString("androidID"));
        assertTrue(record.getString("faceUrl").startsWith("http"));
        assertTrue(dadLines.startsWith("总分: " + record.getString("score") + "|"));
        // The app also keeps the score in its FaceScore preference as JSON.
        assertEquals(record.getString("score"), JSON.parseObject(CommonUtil.getPreferencesSetting("FaceScore")).getString("score"));

        // The darker mom scores lower: her art is added, the best score stays.
        click(main, R.id.rl_main_mom);
        waitForLines(face(shadowOf(app).getNextStartedActivity()), lines(saved("MomFaceImage.jpg")));
        waitFor(new Check() {
            public boolean ok() throws IOException {
                // A second art URL is joined to the first with $, so its presence means mom's
                // upload reached the record.
                return ranked().getString("faceArtUrls").contains("$");
            }
        });
        // The lower mom score does not replace the best score already stored.
        assertEquals(record.getString("score"), ranked().getString("score"));
    }
}
