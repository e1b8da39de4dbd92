package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the FFmpeg wrapper's load handler. */
public interface FFmpegLoadBinaryResponseHandler {
    void onFailure();

    void onSuccess();
}
