package com.elsatia.babyface.util;

import android.content.Context;

import com.elsatia.babyface.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Display names for score records, picked at random from the name list shipped with the app
 * (res/raw/beauty_names.txt, one name a line).
 */
public class BeautyNameUtil {
    private static BeautyNameUtil instance;

    private final List<String> names = new ArrayList<String>();
    private final Random random = new Random();

    private BeautyNameUtil(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.beauty_names), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    names.add(line.trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized BeautyNameUtil instance(Context context) {
        if (instance == null) {
            instance = new BeautyNameUtil(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A name from the list, or "" if the list could not be read.
     */
    public String beautyName() {
        if (names.isEmpty()) {
            return "";
        }
        return names.get(random.nextInt(names.size()));
    }
}
