package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for the FFmpeg wrapper's CPU kinds. */
public enum CpuArch {
    x86, ARMv7, NONE
}
