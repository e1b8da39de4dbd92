package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the FFmpeg wrapper's CPU kinds. */
public enum b {
    x86, ARMv7, NONE
}
