package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the FFmpeg wrapper's log. */
public final class Log {
    private static final String TAG = "FFmpeg";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
