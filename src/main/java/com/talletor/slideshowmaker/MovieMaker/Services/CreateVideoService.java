/*
 * Renders the selected images into an MP4 on the IntentService worker thread. It writes an ffmpeg
 * concat list of image paths, picks a command depending on whether music and a frame are set, and
 * runs ffmpeg. While ffmpeg runs, it turns the "time=" lines on stderr into percent progress
 * posted to the application's SaveCallback on the main thread. On success it registers the video
 * in MediaStore, asks the media scanner to index it, posts completion, and clears the temp and
 * frame folders and the selected images. Its inputs come from MyApplication: selectedImages,
 * imageDuration, selectedMusic, frameResId and saveCallback.
 */
package com.talletor.slideshowmaker.MovieMaker.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateVideoService extends IntentService {
    MyApplication app;
    String[] ffmpegCommand;
    String outputName;
    String outputPath;
    /**
     * Matches text such as "time=00:01:05.40"; the unescaped dot matches any character.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * Video length in seconds and the divisor for progress: imageDuration 2.0 with 5 images gives
     * (int)(2.0 * 5 - 1) = 9.
     */
    private int totalDuration;
    int videoHeight;
    int videoWidth;
    /**
     * Returned unchanged by parseProgress for lines that carry no time value.
     */
    int lastProgress = 0;

    /**
     * IntentService subclasses need a public no-argument constructor for Android to create them;
     * the class name is used as the worker name.
     */
    public CreateVideoService() {
        this(CreateVideoService.class.getName());
    }

    public CreateVideoService(String str) {
        super(str);
    }

    /**
     * Runs on the IntentService worker thread, so blocking on ffmpeg here does not stall the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Base name only; ".mp4" is appended when the output path is built.
        this.outputName = intent.getStringExtra("name");
        this.app = MyApplication.getInstance();
        this.totalDuration = (int) ((this.app.imageDuration * ((float) MyApplication.selectedImages.size())) - 1.0f);
        // The list is written in append mode below, so lines left from an earlier run are removed
        // first.
        new File(AppFolders.tempFolder, "video.txt").delete();
        // Build the concat list file for ffmpeg
        for (int i = 0; i < MyApplication.selectedImages.size(); i++) {
            // Produces one concat entry per image, such as file '/storage/img1.jpg'.
            String line = String.format("file '%s'", MyApplication.selectedImages.get(i).imagePath);
            if (!AppFolders.tempFolder.exists()) {
                AppFolders.tempFolder.mkdirs();
            }
            File file = new File(AppFolders.tempFolder, "video.txt");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The writer is reopened in append mode for each image, so the lines pile up in
                // selection order.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                bufferedWriter.append(line);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File listFile = new File(AppFolders.tempFolder, "video.txt");
        this.outputPath = new File(AppFolders.outputFolder, this.outputName + ".mp4").getAbsolutePath();
        // Without music the command makes a silent 30 fps video scaled to 480x720; the other
        // branches add the music track and, when a frame is set, overlay the frame image.
        if (this.app.selectedMusic == null) {
            // -safe 0 lets ffmpeg's concat demuxer accept the absolute paths in the list.
            this.ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-r", "1/" + String.valueOf(this.app.imageDuration), "-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(), "-r", "30", "-vf", "scale=480:720", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", this.outputPath};
        } else if (this.app.frameResId != -1) {
            // Deleting first lets the following check pass, so the frame PNG is rebuilt for each
            // render.
            AppFolders.frameImage.delete();
            if (!AppFolders.frameImage.exists()) {
                try {
                    // Scale the frame resource to the video size and save it as PNG
                    Bitmap frame = BitmapFactory.decodeResource(getResources(), this.app.frameResId);
                    int width = MyApplication.videoWidth;
                    int height = MyApplication.videoHeight;
                    Bitmap scaledFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Stretches the frame to the video size on each axis: a 1080-pixel-wide frame
                    // with videoWidth 540 gives scaleX 0.5.
                    float scaleX = ((float) width) / frame.getWidth();
                    float scaleY = ((float) height) / frame.getHeight();
                    Matrix matrix = new Matrix();
                    // The pivot at 0,0 keeps the scaled frame anchored at the top-left, so drawing
                    // at the origin fills the bitmap.
                    matrix.setScale(scaleX, scaleY, 0.0f, 0.0f);
                    Canvas canvas = new Canvas(scaledFrame);
                    canvas.setMatrix(matrix);
                    canvas.drawBitmap(frame, 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG));
                    FileOutputStream fileOutputStream = new FileOutputStream(AppFolders.frameImage);
                    scaledFrame.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    scaledFrame.recycle();
                    System.gc();
                    this.videoWidth = BitmapFactory.decodeFile(MyApplication.selectedImages.get(1).imagePath).getWidth();
                    this.videoHeight = BitmapFactory.decodeFile(MyApplication.selectedImages.get(1).imagePath).getHeight();
                    // A separate ffmpeg pass rescales the saved PNG to 480x720, using the same
                    // file as input and output.
                    this.ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-i", AppFolders.frameImage.getAbsolutePath(), "-vf", "scale=480:720", AppFolders.frameImage.getAbsolutePath()};
                    // Waits for it before the encode reads the frame; its overwrite prompt reads
                    // the closed input and gets no.
                    Process scale = Runtime.getRuntime().exec(this.ffmpegCommand);
                    scale.getOutputStream().close();
                    scale.waitFor();
                } catch (Exception e) {
                }
                // This command is built even when the frame steps above failed; ffmpeg then fails
                // on a missing frame input, and the failure is reported below.
                this.ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-r", "1/" + String.valueOf(this.app.imageDuration), "-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(), "-i", AppFolders.frameImage.getAbsolutePath(), "-i", this.app.selectedMusic.musicPath, "-filter_complex", "overlay= 0:0", "-strict", "experimental", "-r", "1/" + String.valueOf(this.app.imageDuration), "-t", String.valueOf(this.totalDuration), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", this.outputPath};
            }
        } else if (MyApplication.isAudioTrimmed()) {
            // -t cuts the output at totalDuration seconds, so a longer music track stops with the
            // images.
            this.ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-r", "1/" + String.valueOf(this.app.imageDuration), "-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(), "-i", this.app.selectedMusic.musicPath, "-strict", "experimental", "-t", String.valueOf(this.totalDuration), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", this.outputPath};
        } else {
            this.ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-r", "1/" + String.valueOf(this.app.imageDuration), "-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(), "-i", this.app.selectedMusic.musicPath, "-strict", "experimental", "-t", String.valueOf(this.totalDuration), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", this.outputPath};
        }
        System.gc();
        Process process = null;
        try {
            // Busy-waits until the concat list exists; with no images nothing writes it, and ffmpeg
            // then fails on the missing list.
            while (!listFile.exists() && !MyApplication.selectedImages.isEmpty()) {
            }
            // Runs the chosen command as a child process with the bundled ffmpeg binary.
            process = Runtime.getRuntime().exec(this.ffmpegCommand);
            // ffmpeg reports its progress on stderr
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Keeps reading stderr lines until ProcessHelper reports the process finished; each
            // line is checked for a time value.
            while (!ProcessHelper.isFinished(process)) {
                try {
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        parseProgress(readLine);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether the command started, failed, or threw while its output was being read.
            ProcessHelper.destroy(process);
        }
        // A failed render is reported through the application and returns before any MediaStore
        // entry or callback.
        if (ProcessHelper.failed(process)) {
            this.app.postFailure();
            return;
        }
        try {
            // The size of the finished file is stored in the "_size" column.
            long length = new File(this.outputPath).length();
            String artistName = getResources().getText(R.string.artist_name).toString();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", this.outputPath);
            contentValues.put("_size", length);
            contentValues.put("mime_type", "video/mp4");
            contentValues.put("artist", artistName);
            // The length of the slideshow, in milliseconds.
            contentValues.put("duration", (int) (MyApplication.calculateDuration(MyApplication.selectedImages.size()) * 1000));
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception e) {
        }
        try {
            // Asks the media scanner to index the new file so other apps can see it.
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(this.outputPath))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback and Toast touch the UI, so they are posted to the main looper instead of
        // running on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                SaveCallback saveCallback = CreateVideoService.this.app.saveCallback;
                if (saveCallback != null) {
                    // The temp and frame folders are cleared only when a callback is registered.
                    AppFolders.clearTempFolder();
                    AppFolders.clearFrameFolder();
                    saveCallback.onProgress(100.0f);
                    Toast.makeText(CreateVideoService.this.app.getApplicationContext(), "save at " + CreateVideoService.this.outputPath, Toast.LENGTH_SHORT).show();
                    saveCallback.onSaved(CreateVideoService.this.outputPath);
                }
            }
        });
        // After asking the service to stop, it clears the shared selection and the frame image.
        stopSelf();
        MyApplication.selectedImages.clear();
        AppFolders.frameImage.delete();
    }

    // Reads the "time=HH:MM:SS.xx" value from an ffmpeg log line and returns the percentage done
    private int parseProgress(String line) {
        // The matcher is built before the empty check, and that check returns the previous value
        // for any line without "time=".
        Matcher matcher = Pattern.compile(this.timePattern).matcher(line);
        if (TextUtils.isEmpty(line) || !line.contains("time=")) {
            return this.lastProgress;
        }
        int progress = 0;
        // Posts a progress update for every match in the line; the return value comes from the
        // last match.
        while (matcher.find()) {
            String group = matcher.group();
            String[] timeParts = group.substring(group.lastIndexOf('=') + 1).split(":");
            // For example, "time=00:01:05.40" gives 0*3600 + 1*60 + 5.40 = 65.4 seconds; with
            // totalDuration 130 that is (int)(6540 / 130) = 50.
            float seconds = Float.valueOf(timeParts[0]) * 3600.0f + Float.valueOf(timeParts[1]) * 60.0f + Float.valueOf(timeParts[2]);
            progress = (int) (100.0f * seconds / this.totalDuration);
            // The unrounded double goes to the callback, while the int is what the method returns.
            final double percent = seconds * 100.0d / this.totalDuration;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    SaveCallback saveCallback = CreateVideoService.this.app.saveCallback;
                    if (saveCallback != null) {
                        saveCallback.onProgress((float) percent);
                    }
                }
            });
        }
        this.lastProgress = progress;
        return progress;
    }
}
