package com.github.hiteshsondhi88.libffmpeg;

import android.util.Log;

/** Stand-in for the FFmpeg wrapper's log. */
public final class j {
    private static final String TAG = "FFmpeg";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }
}
