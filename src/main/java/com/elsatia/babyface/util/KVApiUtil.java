package com.elsatia.babyface.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.mob.mobapi.APICallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The score record store on the server: one record (a FaceScoreModel's JSON) per device.
 */
public class KVApiUtil {
    private static final String TAG = "KVApiUtil";
    /**
     * Preference key of the locally saved record, as FaceActivity saves it.
     */
    private static final String FaceScoreKey = "FaceScore";

    /**
     * Sends the record; the server adds it or replaces the one with the same androidID.
     */
    public static void asyncBeautyFace(String faceScoreJson) {
        Request request = new Request.Builder().url(AuthService.url("records"))
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), faceScoreJson)).build();
        AuthService.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "record not sent", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "record refused: " + response.code());
                }
                response.close();
            }
        });
    }

    /**
     * Asks for page "page" (from 1) of all records, best score first; the callback gets OkHttp's
     * answer, {"results":[...]}, off the main thread.
     */
    public static void queryBeautyFace(int page, int size, Callback callback) {
        Request request = new Request.Builder()
                .url(AuthService.url("records?page=" + page + "&size=" + size)).build();
        AuthService.client.newCall(request).enqueue(callback);
    }

    /**
     * Deletes this device's record on the server and, once that succeeded, the locally saved one.
     * The callback is answered on the main thread.
     */
    public static void deleteBeautyFace(final APICallback callback) {
        HttpUrl url = HttpUrl.get(AuthService.url("records")).newBuilder()
                .addQueryParameter("androidID", CommonUtil.androidID()).build();
        AuthService.client.newCall(new Request.Builder().url(url).delete().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    if (response.isSuccessful()) {
                        answer(callback, JSON.parseObject(text), null);
                    } else {
                        answer(callback, null, new IOException("HTTP " + response.code() + ": " + text));
                    }
                } catch (RuntimeException e) {
                    answer(callback, null, e);
                }
            }
        });
    }

    private static void answer(final APICallback callback, final Map<String, Object> map, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(null, 0, error);
                } else {
                    CommonUtil.savePreferencesSetting(FaceScoreKey, null);
                    callback.onSuccess(null, 0, map);
                }
            }
        });
    }
}
