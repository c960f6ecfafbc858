/*
 * Fetches the server's version record through AuthService's shared client and compares its
 * versionCode with the installed package's. Only a newer code leads on to offer, which builds the
 * dialog. The OkHttp callback runs off the main thread, so offer posts to the activity's UI thread
 * before touching any view. Failures of any kind end in a log line and nothing is shown.
 */
package com.elsatia.babyface.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Offers the newest version when the server knows one newer than the installed versionCode.
 */
public class VersionUtil {

    /**
     * Asks the server off the main thread; only a newer version shows a dialog, whose positive
     * button opens the version's page. A failed request shows nothing.
     */
    public static void checkVersionUpgrade(final Activity activity) {
        Request request = new Request.Builder().url(AuthService.url("version")).build();
        AuthService.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("VersionUtil", "version check failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A bad body or a missing package name ends in the catch below. A missing
                    // versionCode reads as 0 through getIntValue, which never beats an installed
                    // code of 1 or more.
                    JSONObject version = JSON.parseObject(response.body().string());
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // Example: a server code of 12 against an installed 11 offers the page; 11
                    // against 11, or 10 against 11, does nothing.
                    if (version.getIntValue("versionCode") > installed) {
                        offer(activity, version.getString("versionName"), version.getString("url"));
                    }
                } catch (Exception e) {
                    Log.w("VersionUtil", "bad version answer", e);
                }
            }
        });
    }

    private static void offer(final Activity activity, final String name, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The answer may come after the activity began closing, so no dialog is built for
                // a screen that is going away.
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 " + name)
                        .setMessage("是否前往下载新版本？")
                        .setPositiveButton("去下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The url from the answer is passed on unchanged, with a fixed
                                // title.
                                CommonUtil.showNewsWeb(activity, url, "版本升级");
                            }
                        })
                        .setNegativeButton("以后再说", null)
                        .show();
            }
        });
    }
}
