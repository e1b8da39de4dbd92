package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the FFmpeg wrapper's load handler: {@code a()} failed, {@code b()} loaded. */
public interface k {
    void a();

    void b();
}
