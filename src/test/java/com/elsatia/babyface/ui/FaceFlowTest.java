package com.elsatia.babyface.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elsatia.babyface.R;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3-6: picking the parents, predicting, the result screen and the face score, with the
 * stand-in server (male where blue outweighs red, no face in a one-coloured picture).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceFlowTest {
    private static final int MALE = 0xFF3060C0, FEMALE = 0xFFC03060, DARK_FEMALE = 0xFF801040, GREY = 0xFF808080;
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private TabActivity tab;

    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(8089);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /** A w x h JPEG of colour bg with a light block in the middle (one colour when bg is GREY). */
    private static void picture(File file, int bg, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(bg);
        int[] block = new int[w / 2 * (h / 2)];
        Arrays.fill(block, bg == GREY ? GREY : 0xFFF0D0B0);
        bitmap.setPixels(block, 0, w / 2, w / 4, h / 4, w / 2, h / 2);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    private void home() {
        tab = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    private AlertDialog menu(int slot) {
        tab.findViewById(slot).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ShadowActivity.IntentForResult started() {
        ShadowLooper.idleMainLooper();
        return shadowOf(tab).getNextStartedActivityForResult();
    }

    /** Crops the picture the crop screen was given: writes the crop output as the crop app would. */
    private void crop(int bg) throws IOException {
        ShadowActivity.IntentForResult crop = started();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), bg, 100, 100);
        shadowOf(tab).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** Takes a camera picture (120x90, EXIF turned 90 degrees) for the slot; permissions granted. */
    private void takePhoto(int slot, int bg) throws IOException {
        shadowOf(menu(slot)).clickOnItem(0);
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        picture(new File(path), bg, 120, 90);
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        shadowOf(tab).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(bg);
    }

    private TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void cameraAndGalleryPicturesFillTheSlotsAfterTheCrop() throws Exception {
        shadowOf(app).grantPermissions(ALL);
        home();
        assertEquals("爸爸照片", shadowOf(menu(R.id.rl_home_dad)).getTitle());
        takePhoto(R.id.rl_home_dad, MALE);
        assertEquals("爸爸照片 √", text(tab, R.id.textview_home_dad).getText().toString());
        assertNotNull(((ImageView) tab.findViewById(R.id.imageview_home_dad)).getDrawable());
        assertNotNull(((ImageView) tab.findViewById(R.id.imageview_home_dad_bg)).getDrawable());
        Bitmap art = BitmapFactory.decodeFile(new File(app.getFilesDir(), "DadFaceArtImage.jpg").getPath());
        assertEquals(90, art.getWidth());
        assertEquals(120, art.getHeight());

        // The gallery answers a media content uri; the media store names its file.
        File file = new File(app.getCacheDir(), "gallery.jpg");
        picture(file, FEMALE, 80, 80);
        Gallery.file = file;
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(menu(R.id.rl_home_mom)).clickOnItem(1);
        ShadowActivity.IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        crop(FEMALE);
        assertEquals("妈妈照片 √", text(tab, R.id.textview_home_mom).getText().toString());
        assertEquals(80, BitmapFactory.decodeFile(new File(app.getFilesDir(), "MomFaceArtImage.jpg").getPath()).getWidth());
    }

    /** Opens the permission screen Dexter started, as Android would. */
    private DexterActivity dexter() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        return Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
    }

    /** The user answers the system's permission request that the permission screen made. */
    private void answer(DexterActivity dexter, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        shadowOf(app).clearNextStartedActivities();
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void refusedPermissionsToastAndTheRationaleContinuesOrCancels() throws Exception {
        home();
        shadowOf(menu(R.id.rl_home_dad)).clickOnItem(1);
        answer(dexter(), PackageManager.PERMISSION_DENIED);
        assertNull(started());
        assertEquals("宝宝长相测试需要读取相册支持，请先允许应用的相册读取权限再使用哦", ShadowToast.getTextOfLatestToast());

        // Once refused, the rationale comes first: cancel refuses, continue asks the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(menu(R.id.rl_home_mom)).clickOnItem(0);
        dexter();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(started());
        assertEquals("宝宝长相测试需要拍照及存储支持，请先允许应用的相机权限和存储权限再使用哦", ShadowToast.getTextOfLatestToast());

        shadowOf(menu(R.id.rl_home_mom)).clickOnItem(0);
        DexterActivity dexter = dexter();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answer(dexter, PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().intent.getAction());
    }

    public static class Gallery extends ContentProvider {
        static File file;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
