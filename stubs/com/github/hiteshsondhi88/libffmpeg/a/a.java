package com.github.hiteshsondhi88.libffmpeg.a;

/** Stand-in for the FFmpeg wrapper's "a command is already running" exception. */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
