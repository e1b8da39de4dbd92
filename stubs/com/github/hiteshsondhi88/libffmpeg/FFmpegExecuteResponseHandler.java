package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the FFmpeg wrapper's command callbacks, all called on the main thread:
 * {@code onStart()}, {@code onProgress(String)} for every output line, {@code onSuccess()} on
 * success, then {@code onFinish()} when the command has finished, success or not.
 */
public interface FFmpegExecuteResponseHandler {
    void onStart();

    void onProgress(String line);

    void onSuccess();

    void onFinish();
}
