package com.github.hiteshsondhi88.libffmpeg.a;

/** Stand-in for the FFmpeg wrapper's "device not supported" exception. */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
