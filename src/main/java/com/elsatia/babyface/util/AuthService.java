package com.elsatia.babyface.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elsatia.babyface.R;
import com.elsatia.babyface.ui.ExoApplication;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gets the face API's access token for the app's key and keeps it; FaceDetect sends it with every
 * request. Also holds the HTTP client and the base URL (the server_url setting) that the app's
 * remote calls share.
 */
public class AuthService {
    private static final String TAG = "AuthService";
    static final String API_KEY = "bf-face-api-key";
    static final String SECRET_KEY = "bf-face-secret-key";
    static final OkHttpClient client = new OkHttpClient();
    private static volatile String accessToken;

    static String url(String path) {
        return ExoApplication.getInstance().getString(R.string.server_url) + path;
    }

    /**
     * The token kept by the last successful auth(), or null.
     */
    static String getAccessToken() {
        return accessToken;
    }

    /**
     * Fetches a token off the main thread; when that fails the kept token stays as it was.
     */
    public static void auth() {
        Request request = new Request.Builder()
                .url(url("oauth/token?client_id=" + API_KEY + "&client_secret=" + SECRET_KEY)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "token request failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    String token = JSON.parseObject(text).getString("access_token");
                    if (token != null) {
                        accessToken = token;
                    } else {
                        Log.w(TAG, "no token: " + text);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "bad token answer: " + text, e);
                }
            }
        });
    }
}
