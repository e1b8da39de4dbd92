package com.talletor.slideshowmaker.MovieMaker;

import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.Log;

/** Told by the FFmpeg load task whether the binary could be loaded. */
final class FFmpegLoadHandler implements FFmpegLoadBinaryResponseHandler {
    private final MainActivity activity;

    FFmpegLoadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure() {
        Toast.makeText(activity, "FFmpeg is not supported on this device", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess() {
        Log.d("FFmpeg loaded");
    }
}
