package com.elsatia.babyface.util;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The face API: detects the faces of a JPEG image.
 */
public class FaceDetect {

    /**
     * Posts the image with the token AuthService keeps and returns the answer's text: result_num
     * and result[], or error_code and error_msg (for example without a valid token). Blocks, so
     * callers run it off the main thread; a network failure throws.
     */
    public static String detect(byte[] image) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(AuthService.url("face/detect")).newBuilder();
        if (AuthService.getAccessToken() != null) {
            url.addQueryParameter("access_token", AuthService.getAccessToken());
        }
        Request request = new Request.Builder().url(url.build())
                .post(RequestBody.create(MediaType.get("image/jpeg"), image)).build();
        try (Response response = AuthService.client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
