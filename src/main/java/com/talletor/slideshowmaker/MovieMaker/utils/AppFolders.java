/*
 * Names the app's folders under the external storage root and the ffmpeg binary in private
 * storage, and empties folders on request. Several job folders are aliases of the same File: audio
 * is Music; trim, reverse and merge are Videos; list and cache are the temp folder. Clearing the
 * temp folder therefore also clears the list and cache folders.
 */
package com.talletor.slideshowmaker.MovieMaker.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. MainActivity's InitTask makes them; the names the jobs
 * save under stand for some of them.
 */
public final class AppFolders {
    public static final File appFolder = new File(Environment.getExternalStorageDirectory(), "MovieMaker");
    public static final File imageFolder = new File(appFolder, "Images");
    public static final File videoFolder = new File(appFolder, "Videos");
    public static final File tempFolder = new File(appFolder, ".temp");
    public static final File musicFolder = new File(appFolder, "Music");
    public static final File frameFolder = new File(appFolder, ".frame");
    public static final File outputFolder = new File(appFolder, "Slideshows");
    public static final File audioFolder = musicFolder;
    public static final File trimFolder = videoFolder;
    public static final File reverseFolder = videoFolder;
    public static final File mergeFolder = videoFolder;
    public static final File listFolder = tempFolder;
    public static final File cacheFolder = tempFolder;
    /**
     * The frame image lives in the .frame folder, so clearFrameFolder removes it too.
     */
    public static final File frameImage = new File(frameFolder, "frame.png");

    /** The ffmpeg binary the wrapper loads. */
    public static String getFfmpegPath(Context context) {
        // The binary lives in the app's private files folder, not on external storage.
        return new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
    }

    public static void clearTempFolder() {
        clear(tempFolder);
    }

    public static void clearFrameFolder() {
        clear(frameFolder);
    }

    /** Empties the temp folder after a job. */
    public static void reset() {
        clearTempFolder();
    }

    private static void clear(File folder) {
        // listFiles gives null for a missing folder, which is then left alone. File.delete does
        // not remove a folder that still has contents, so only files and empty subfolders are
        // deleted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
