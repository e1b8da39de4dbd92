package com.talletor.slideshowmaker.MovieMaker;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.talletor.slideshowmaker.MovieMaker.model.MediaItem;
import com.talletor.slideshowmaker.MovieMaker.model.MusicItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds what the screens choose and the services read: the pictures, the video (or videos) to
 * work on, the music and frame, and the callback of the progress screen.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, which the platform runs before any activity or service of the app, so
     * getInstance is non-null from then on.
     */
    private static MyApplication instance;

    public static ArrayList<MediaItem> selectedImages = new ArrayList<>();
    public static ArrayList<String> selectedUris = new ArrayList<>();
    /** The videos to merge. */
    public static ArrayList<String> selectedItems = new ArrayList<>();
    public static int videoWidth = 480;
    public static int videoHeight = 720;
    private static String videoPath;
    /** Length of the video in milliseconds. */
    private static int videoDuration;

    /** Seconds each picture shows. */
    public float imageDuration = 2.0f;
    public MusicItem selectedMusic;
    /** Drawable of the chosen frame, -1 for none. */
    public int frameResId = -1;
    public SaveCallback saveCallback;
    public int progress;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Tells the progress screen, on the main thread, that the job saved nothing. */
    public void postFailure() {
        // Posted even when called on the main thread, so it always runs later. saveCallback is
        // read when the post runs, so a screen that has already cleared it receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (saveCallback != null) {
                    saveCallback.onFailed();
                }
            }
        });
    }

    public static void addMediaItem(MediaItem item) {
        selectedImages.add(item);
    }

    public static void setVideoPaths(ArrayList<String> paths) {
        // Keeps the caller's list itself, so later changes to that list show here.
        selectedItems = paths;
    }

    public static ArrayList<String> getVideoList() {
        return selectedItems;
    }

    public static void setVideoPath(String path) {
        videoPath = path;
    }

    public static String getVideoPath() {
        return videoPath;
    }

    public static void setVideoDuration(int duration) {
        videoDuration = duration;
    }

    public static int getVideoDuration() {
        return videoDuration;
    }

    public static boolean isAudioTrimmed() {
        return false;
    }

    /** Seconds a slideshow of the given number of pictures lasts. */
    public static float calculateDuration(int pictures) {
        // Example: 5 pictures at 2.0 seconds each give 10.0 seconds. This reads the instance, so
        // it needs Application.onCreate to have run.
        return instance.imageDuration * pictures;
    }

    public static String formatDuration(int seconds) {
        // Example: 125 gives "02:05". Minutes are not capped, so 3600 gives "60:00".
        // Locale.ENGLISH keeps the digits ASCII.
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
