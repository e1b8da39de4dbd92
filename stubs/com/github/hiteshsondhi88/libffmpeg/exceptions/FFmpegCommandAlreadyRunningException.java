package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Stand-in for the FFmpeg wrapper's "a command is already running" exception. */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
