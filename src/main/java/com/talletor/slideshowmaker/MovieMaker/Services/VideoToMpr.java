/*
 * Runs ffmpeg as a child process on the IntentService's worker thread to pull the sound out of the
 * video in MyApplication, writing it as an MP3 named by the name extra. While ffmpeg runs, its
 * stderr lines are parsed for time= stamps and turned into percentages of the video length stored
 * in MyApplication. Each percentage is posted to the main thread for the progress callback. When
 * the process ends, a failure is reported through postFailure. Otherwise the file is added to the
 * media store, announced to the scanner, and the callback is told it was saved.
 */
package com.talletor.slideshowmaker.MovieMaker.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.MyApplication;
import com.talletor.slideshowmaker.MovieMaker.SaveCallback;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;
import com.talletor.slideshowmaker.MovieMaker.utils.ProcessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes the sound track of the chosen video as an MP3 in the audio folder. */
public class VideoToMpr extends IntentService {
    String[] ffmpegCommand;
    /**
     * Matches stamps such as time=00:01:05.50 in ffmpeg's progress lines.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    MyApplication application = MyApplication.getInstance();
    private float durationSeconds;

    public VideoToMpr() {
        this(VideoToMpr.class.getName());
    }

    public VideoToMpr(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("name");
        // The stored length is in milliseconds: 131000 becomes 131.0 seconds, which is the base of
        // every percentage.
        durationSeconds = MyApplication.getVideoDuration() / 1000f;
        final String filePath = new File(AppFolders.audioFolder, fileName + ".mp3").getAbsolutePath();
        // -vn drops the video stream; -y overwrites, so ffmpeg never waits for an answer.
        ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-y", "-i", MyApplication.getVideoPath(), "-vn", "-acodec", "libmp3lame", "-q:a", "2", filePath};
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(ffmpegCommand);
            BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String lineOfInfo;
            // ffmpeg writes its progress to stderr. Reading that stream until it closes also keeps
            // the pipe from filling up.
            while ((lineOfInfo = errorStream.readLine()) != null) {
                parseProgress(lineOfInfo);
            }
            // waitFor runs after stderr closes, so the process has finished before it is checked
            // below.
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            ProcessHelper.destroy(process);
        }
        // On failure the progress screen hears onFailed through postFailure, and no media store
        // entry or scan is made.
        if (ProcessHelper.failed(process)) {
            application.postFailure();
            return;
        }
        try {
            ContentValues content = new ContentValues();
            content.put(MediaStore.MediaColumns.DATA, filePath);
            content.put(MediaStore.MediaColumns.SIZE, new File(filePath).length());
            content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            content.put(MediaStore.Audio.Media.ARTIST, getResources().getText(R.string.artist_name).toString());
            // The duration goes in as minutes-and-seconds text: 131.0 seconds becomes 02:11.
            content.put(MediaStore.Audio.Media.DURATION, MyApplication.formatDuration((int) durationSeconds));
            // An exception from this insert is swallowed by the catch, so the file still counts as
            // saved.
            getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(filePath), content);
        } catch (Exception e) {
        }
        try {
            // Asks the media scanner to index the new MP3 by its file Uri.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(filePath))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SaveCallback callback = application.saveCallback;
                if (callback != null) {
                    // The bar is set to 100 first, because the last time= stamp may fall short of
                    // the full length. onSaved then leads back to the home screen.
                    callback.onProgress(100);
                    Toast.makeText(application.getApplicationContext(), "save at " + filePath, Toast.LENGTH_SHORT).show();
                    callback.onSaved(filePath);
                }
            }
        });
    }

    private void parseProgress(String line) {
        if (TextUtils.isEmpty(line) || !line.contains("time=")) {
            return;
        }
        Matcher m = Pattern.compile(timePattern).matcher(line);
        while (m.find()) {
            String tag = m.group();
            String[] timeParts = tag.substring(tag.lastIndexOf('=') + 1).split(":");
            // Hours, minutes and seconds become seconds: 00:01:05.50 gives 0*3600 + 1*60 + 5.5 =
            // 65.5.
            float seconds = Float.valueOf(timeParts[0]) * 3600 + Float.valueOf(timeParts[1]) * 60 + Float.valueOf(timeParts[2]);
            // Against 131.0 seconds that is 50 percent. ProgressActivity clamps the value to
            // 0..100 before showing it.
            final float progress = seconds * 100 / durationSeconds;
            // Each match posts its own update, since views may only be touched on the main thread.
            // If no callback is registered, the update is dropped.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SaveCallback callback = application.saveCallback;
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                }
            });
        }
    }
}
