package com.github.hiteshsondhi88.libffmpeg;

import android.os.Build;

/** Stand-in for the FFmpeg wrapper's CPU check, which is native code there. */
public class ArmArchHelper {

    /** The ABI the device reports. */
    public String cpuArchFromJNI() {
        return Build.CPU_ABI;
    }

    /** Whether the given CPU name is an ARMv7 one. */
    public static boolean isARM_v7_CPU(String cpuArch) {
        return cpuArch != null && cpuArch.contains("v7");
    }
}
