package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for the FFmpeg wrapper's command callbacks, all called on the main thread:
 * {@code b()} on start, {@code a(String)} for every output line, {@code c()} on success, then
 * {@code a()} when the command has finished, success or not.
 */
public interface c {
    void b();

    void a(String line);

    void c();

    void a();
}
