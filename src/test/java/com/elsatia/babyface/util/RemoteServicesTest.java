/*
 * Runs the app's remote-service clients (FaceDetect, AuthService, KVApiUtil, BeautyFaceUpload,
 * VersionUtil and MobAPI's WxArticle) against a StandInServer. setUp starts that server in-process
 * on port 8089 before each test, and tearDown stops it afterwards. Each callback result is stored
 * in an AtomicReference and collected by await. await idles the Robolectric main looper between
 * polls so that callbacks posted to the main thread can run. Helpers build JPEG pictures in memory
 * and wrap the record query, delete and upload calls. The last test stops the server first, so
 * each client takes its failure path.
 */
package com.elsatia.babyface.util;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.mobapi.MobAPI;
import com.mob.mobapi.apis.WxArticle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's clients of the remote services against the stand-in server, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        // 8089 is also the port in the download URL that upgradeOfferedOnlyForNewerVersion
        // expects.
        server = StandInServer.start(8089);
    }

    @After
    public void tearDown() {
        // server stays null when start threw, and teardown must not hide that first error behind a
        // NullPointerException.
        if (server != null) {
            server.stop();
        }
    }

    /** Idles the main looper until ref is set (10 s at most). */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about 10 s, and stops as soon as ref is set. Idling on
        // each round lets callbacks delivered through the main looper run.
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A timeout fails here with a message, so callers never receive null.
        assertNotNull("no answer in time", ref.get());
        return ref.get();
    }

    /** A JPEG fading from one colour at the top to another at the bottom. */
    private static byte[] picture(int top, int bottom) {
        // The picture is 120 by 160 pixels. Each row is one colour, blended by the fraction y/160:
        // row 0 is exactly top, and row 80 is halfway to bottom.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 120; x++) {
                bitmap.setPixel(x, y, (int) new ArgbEvaluator().evaluate(y / 160f, top, bottom));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so the bytes carry only close approximations of the
        // colours.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Any answer without result_num counts as not yet authorized, such as the error_code 110
     * refusal. The call is retried up to 100 times, 50 ms apart (about 5 s), so a token requested
     * just before has time to take effect.
     */
    private static JSONObject detectWhenAuthorized(byte[] jpeg) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject answer = new JSONObject(FaceDetect.detect(jpeg));
            if (answer.has("result_num")) {
                return answer;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("token never accepted");
    }

    /**
     * Gives the body of the queryBeautyFace(1, 20) answer, or "failed" when the call fails.
     * Neither value is null, so await can always finish.
     */
    private static String records() throws InterruptedException {
        final AtomicReference<String> page = new AtomicReference<>();
        KVApiUtil.queryBeautyFace(1, 20, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                page.set("failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                page.set(response.body().string());
            }
        });
        return await(page);
    }

    /** The first page of records once it holds part (5 s at most). */
    private static String awaitRecords(String part) throws InterruptedException {
        // Polls every 50 ms, up to 100 more times. If part never appears, it returns the last page
        // anyway and leaves the failure to the caller's assertions.
        String page = records();
        for (int i = 0; i < 100 && !page.contains(part); i++) {
            Thread.sleep(50);
            page = records();
        }
        return page;
    }

    /** Idles the main looper for about a second. */
    private static void idle() throws InterruptedException {
        // Runs 50 rounds of 20 ms. Used where nothing signals completion, for example to check
        // that no dialog appears.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Uploads path; answers the callback's path and URL ("null" for none). */
    private static String[] upload(String path) throws InterruptedException {
        // String.valueOf turns a null URL into "null". The stored array is therefore never null,
        // and it can be compared whole with assertArrayEquals.
        final AtomicReference<String[]> done = new AtomicReference<>();
        BeautyFaceUpload upload = BeautyFaceUpload.instance(RuntimeEnvironment.getApplication());
        upload.setFaceUploadCallback(new BeautyFaceUploadCallback() {
            @Override
            public void faceUploadComplete(String imgPath, String url) {
                done.set(new String[]{imgPath, String.valueOf(url)});
            }
        });
        upload.asyncUploadBeautyFace(path);
        return await(done);
    }

    @Test
    public void detectionNeedsTokenAndFollowsTheRule() throws Exception {
        byte[] bluish = picture(Color.rgb(30, 60, 160), Color.rgb(190, 200, 250));
        // The server just started, so no token kept from before is valid.
        JSONObject refused = new JSONObject(FaceDetect.detect(bluish));
        // Without a valid token, the answer is expected to carry error_code 110 instead of any
        // result.
        assertEquals(110, refused.getInt("error_code"));
        assertFalse(refused.has("result_num"));

        AuthService.auth();
        JSONObject male = detectWhenAuthorized(bluish);
        assertEquals(1, male.getInt("result_num"));
        JSONObject face = male.getJSONArray("result").getJSONObject(0);
        assertEquals("male", face.getString("gender"));
        // For a detected face, the test requires 72 landmark entries and 5 face-shape entries.
        assertEquals(72, face.getJSONArray("landmark72").length());
        assertEquals(5, face.getJSONArray("faceshape").length());

        JSONObject female = detectWhenAuthorized(picture(Color.rgb(240, 190, 160), Color.rgb(120, 60, 40)));
        assertEquals("female", female.getJSONArray("result").getJSONObject(0).getString("gender"));

        // A uniform grey picture must give a result_num of 0 and an empty result array.
        JSONObject none = detectWhenAuthorized(picture(Color.rgb(128, 128, 128), Color.rgb(128, 128, 128)));
        assertEquals(0, none.getInt("result_num"));
        assertEquals(0, none.getJSONArray("result").length());
    }

    @Test
    public void uploadIsServedBackAndMissingFileHasNoUrl() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DadFaceImage.jpg");
        byte[] jpeg = picture(Color.BLUE, Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        String[] answer = upload(file.getPath());
        assertEquals(file.getPath(), answer[0]);
        // Downloads the returned URL with AuthService.client and requires the exact bytes that
        // were uploaded.
        assertArrayEquals(jpeg, AuthService.client.newCall(new Request.Builder().url(answer[1]).build()).execute().body().bytes());
        // The path with an appended x names no file. The callback must still fire, with that path
        // and no URL.
        assertArrayEquals(new String[]{file.getPath() + "x", "null"}, upload(file.getPath() + "x"));
    }

    /** Deletes this device's record: true when told so on the main thread, else the error. */
    private static Object delete() throws InterruptedException {
        // Boolean false (callback off the main thread) is still non-null. A failed
        // assertEquals(true, …) therefore shows the thread problem rather than a timeout.
        final AtomicReference<Object> answer = new AtomicReference<>();
        KVApiUtil.deleteBeautyFace(new APICallback() {
            @Override
            public void onSuccess(API api, int action, Map<String, Object> map) {
                answer.set(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onError(API api, int action, Throwable throwable) {
                answer.set(throwable);
            }
        });
        return await(answer);
    }

    @Test
    public void recordsBestFirstReplacedPerDeviceAndOnlyOwnDeleted() throws Exception {
        // The test names this device "mine". After the delete, only the record of "other" may
        // remain.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "mine");
        // Each write is awaited before the next one is sent, so the server receives them in this
        // order.
        KVApiUtil.asyncBeautyFace("{\"androidID\":\"other\",\"score\":\"4500\"}");
        awaitRecords("4500");
        KVApiUtil.asyncBeautyFace("{\"androidID\":\"mine\",\"score\":\"4200\"}");
        awaitRecords("4200");
        KVApiUtil.asyncBeautyFace("{\"androidID\":\"mine\",\"score\":\"4900\"}");
        JSONArray results = new JSONObject(awaitRecords("4900")).getJSONArray("results");
        // There are two records, not three: the 4900 score replaced the earlier 4200 for "mine".
        // Records are ordered by score, so 4900 comes before the 4500 of "other".
        assertEquals(2, results.length());
        assertEquals("4900", results.getJSONObject(0).getString("score"));
        assertEquals("other", results.getJSONObject(1).getString("androidID"));

        // A cached score is stored first, so the test can check that a successful delete clears
        // it.
        CommonUtil.savePreferencesSetting("FaceScore", results.getJSONObject(0).toString());
        assertEquals(true, delete());
        assertNull(CommonUtil.getPreferencesSetting("FaceScore"));
        results = new JSONObject(records()).getJSONArray("results");
        assertEquals(1, results.length());
        assertEquals("other", results.getJSONObject(0).getString("androidID"));
    }

    @Test
    public void upgradeOfferedOnlyForNewerVersion() throws Exception {
        // setup() drives the activity to resumed, so dialogs can be shown on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VersionUtil.checkVersionUpgrade(activity);
        idle();
        // With the server's starting version code, no upgrade dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The test expects version code 4 to count as newer than the app's.
        server.setVersionCode(4);
        VersionUtil.checkVersionUpgrade(activity);
        // Waits for at most 10 idle rounds of about a second each.
        for (int i = 0; i < 10 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button posted, before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:8089/download", page.getDataString());
    }

    private static Object news(String cid, int page) throws InterruptedException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        ((WxArticle) MobAPI.getAPI("WxArticle")).searchArticleList(cid, page, 20, new APICallback() {
            @Override
            public void onSuccess(API api, int action, Map<String, Object> map) {
                // On success, the answer is the list under result.list. On error, it is the
                // Throwable, so callers tell the two apart with instanceof.
                answer.set((ArrayList<HashMap<String, Object>>) ((Map) map.get("result")).get("list"));
            }

            @Override
            public void onError(API api, int action, Throwable throwable) {
                answer.set(throwable);
            }
        });
        return await(answer);
    }

    @Test
    public void serverDownTakesEachErrorPath() throws Exception {
        server.stop();
        try {
            // With the server down, detect throws IOException to its caller instead of returning
            // an answer.
            FaceDetect.detect(picture(Color.RED, Color.BLUE));
            throw new AssertionError("detect answered without a server");
        } catch (IOException expected) {
            // the callers' failure path
        }
        // auth is expected not to throw when the server is unreachable, because the next steps
        // rely on that.
        AuthService.auth();
        assertTrue(news("8", 1) instanceof Throwable);
        assertEquals("failed", records());

        CommonUtil.savePreferencesSetting("FaceScore", "{\"score\":\"4100\"}");
        assertTrue(delete() instanceof Throwable);
        // A delete that fails must leave the cached FaceScore unchanged.
        assertEquals("{\"score\":\"4100\"}", CommonUtil.getPreferencesSetting("FaceScore"));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MomFaceImage.jpg");
        // Creates an empty file, so the upload has a real path but the server cannot be reached.
        // The URL must be null.
        new FileOutputStream(file).close();
        assertEquals("null", upload(file.getPath())[1]);

        VersionUtil.checkVersionUpgrade(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        // An unreachable version check must not show a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
