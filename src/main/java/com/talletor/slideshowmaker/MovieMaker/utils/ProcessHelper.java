package com.talletor.slideshowmaker.MovieMaker.utils;

/** Checks and ends the ffmpeg processes the services start. */
public final class ProcessHelper {

    /**
     * exitValue throws IllegalThreadStateException while the process still runs, so that exception
     * means not finished yet.
     */
    public static boolean isFinished(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /** True when the process could not start or ended with an error. */
    public static boolean failed(Process process) {
        // Call this only once the process has ended, because exitValue throws while it runs.
        return process == null || process.exitValue() != 0;
    }

    public static void destroy(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
