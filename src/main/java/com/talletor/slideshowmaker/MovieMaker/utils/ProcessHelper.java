package com.talletor.slideshowmaker.MovieMaker.utils;

/** Checks and ends the ffmpeg processes the services start. */
public final class ProcessHelper {

    public static boolean isFinished(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static void destroy(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
