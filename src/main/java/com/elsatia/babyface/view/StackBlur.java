package com.elsatia.babyface.view;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes the weighted mean of its neighbours within the radius, the
 * weight falling off linearly with the distance (radius + 1 at the centre, 1 at the edge), done
 * as one horizontal and one vertical pass with running sums. Edge pixels repeat outward.
 */
public class StackBlur {

    /**
     * Blurs a copy of the bitmap, or the bitmap itself when canReuseInBitmap is set and it is
     * mutable, and returns the blurred one. A radius below 1 leaves the pixels as they are.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = sentBitmap;
        if (!canReuseInBitmap || !sentBitmap.isMutable()) {
            Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
            bitmap = sentBitmap.copy(config, true);
        }
        if (radius < 1) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] rows = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            blurLine(pixels, rows, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            blurLine(rows, pixels, x, w, h, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs the n pixels src[start], src[start + step], ... into the same places of dst, each of
     * the four 8-bit channels apart. sum holds the weighted sum at x, out the pixels x - r .. x
     * (whose weight drops when moving on) and in the pixels x + 1 .. x + r (whose weight grows).
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int n, int r) {
        int div = (r + 1) * (r + 1);
        int[] sum = new int[4];
        int[] out = new int[4];
        int[] in = new int[4];
        for (int k = -r; k <= r; k++) {
            int p = src[start + clamp(k, n) * step];
            for (int c = 0; c < 4; c++) {
                int v = channel(p, c);
                sum[c] += (r + 1 - Math.abs(k)) * v;
                if (k <= 0) {
                    out[c] += v;
                } else {
                    in[c] += v;
                }
            }
        }
        for (int x = 0; x < n; x++) {
            int color = 0;
            for (int c = 0; c < 4; c++) {
                color |= (sum[c] / div) << (c * 8);
            }
            dst[start + x * step] = color;

            int leaving = src[start + clamp(x - r, n) * step];
            int entering = src[start + clamp(x + r + 1, n) * step];
            int next = src[start + clamp(x + 1, n) * step];
            for (int c = 0; c < 4; c++) {
                sum[c] += in[c] + channel(entering, c) - out[c];
                out[c] += channel(next, c) - channel(leaving, c);
                in[c] += channel(entering, c) - channel(next, c);
            }
        }
    }

    private static int channel(int color, int c) {
        return (color >>> (c * 8)) & 0xff;
    }

    private static int clamp(int i, int n) {
        return Math.max(0, Math.min(n - 1, i));
    }
}
