/*
 * Trims the MyApplication video between the "start" and "end" millisecond extras by running an
 * ffmpeg binary as a child process in trimFolder. Before running, it appends the source path to a
 * log file. It then reads the process's stderr line by line for progress. When the process
 * succeeds, it registers the output in MediaStore, requests a media scan and reports the result to
 * SaveCallback on the main thread. All of this runs synchronously inside onHandleIntent.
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
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;
import com.talletor.slideshowmaker.MovieMaker.utils.ProcessHelper;
import com.talletor.slideshowmaker.MovieMaker.SaveCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoEdit extends IntentService {
    /**
     * Full argv for Runtime.exec, with the ffmpeg binary's path first.
     */
    String[] ffmpegCommand;
    /**
     * Static, and reassigned by each job to reversevideo.txt in listFolder. Every job appends one
     * line and never truncates the file.
     */
    public static File logFile;
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    MyApplication application = MyApplication.getInstance();

    /**
     * Length of the cut in seconds. It is the denominator for progress and the stored DURATION.
     */
    private float durationSeconds;
    public VideoEdit() {
        this(VideoEdit.class.getName());

    }

    String fileName;
    public VideoEdit(String name) {
        super(name);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Output name without extension. Because of -y, an existing trimFolder file with this name
        // is overwritten.
        fileName = intent.getStringExtra("name");
        String videoPath = "";
        String filePath = "";
        videoPath= MyApplication.getVideoPath();

        if (!AppFolders.listFolder.exists()){
            AppFolders.listFolder.mkdirs();
        }
        logFile = new File(AppFolders.listFolder, "reversevideo.txt");
        if (!logFile.exists()) {
            try {
                // A failed create is only logged, and the append below then tries to create the
                // file itself.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(videoPath);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Length of the cut in seconds: the -t below, and the measure of progress and the stored
        // duration.
        durationSeconds = (intent.getIntExtra("end",1)-intent.getIntExtra("start",1)) / 1000f;


            // The output goes into trimFolder, so it is kept apart from the split and merge
            // folders.
            filePath = new File(AppFolders.trimFolder, fileName + ".mp4").getAbsolutePath();


        // The start and end extras are in milliseconds and become seconds, so 2500..7900 becomes
        // -ss 2.5 -t 5.4. When missing, both default to 1, which gives -ss 0.001 -t 0.0.
        ffmpegCommand = new String[]{AppFolders.getFfmpegPath(this), "-ss", String.valueOf(intent.getIntExtra("start",1)/1000f), "-y", "-i",MyApplication.getVideoPath(), "-t",String.valueOf(durationSeconds), "-vcodec", "mpeg4", "-b:v", "2097152", "-b:a", "48000", "-ac", "2", "-ar", "22050",filePath};

        Process process = null;

        try {
            // Spins until the log file exists. Once the create above has worked, it passes
            // immediately.
            while (!logFile.exists()){
            }

            // An argument array is not parsed by a shell, so each element, including paths with
            // spaces, stays one argument.
            process = Runtime.getRuntime().exec(ffmpegCommand);

            // Polls until the process ends. Reading stderr keeps ffmpeg from blocking on a full
            // pipe and also supplies the time= lines for progress.
            BufferedReader errorStream = new BufferedReader (new InputStreamReader(process.getErrorStream()));
            while (true)
            {
                //Check if process has ended
                if (ProcessHelper.isFinished(process))
                {
                    break;
                }

                String lineOfInfo;

                try
                {
                    // readLine blocks until a line arrives. At end of stream it returns null, and
                    // the loop keeps polling until the process counts as finished.
                    lineOfInfo = errorStream.readLine();
                    if (lineOfInfo != null)
                    {
                        parseProgress(lineOfInfo);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            // Runs even when exec threw, in which case process is still null.
            ProcessHelper.destroy(process);
        }
        // On failure, the job returns before registering the file, so onSaved is never called.
        if (ProcessHelper.failed(process)) {
            application.postFailure();
            return;
        }


        // Registers the output; a failed insert is ignored, since the file is saved.
        try {
            File file = new File(filePath);
            long fileSize = file.length();
            String artistName = getResources().getText(R.string.artist_name).toString();

            ContentValues content = new ContentValues();
            content.put(MediaStore.MediaColumns.DATA, filePath);
            content.put(MediaStore.MediaColumns.SIZE, fileSize);
            content.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            content.put(MediaStore.Video.Media.ARTIST, artistName);
            // formatDuration receives whole seconds, so a 5.4 s cut is stored as 5.
            content.put(MediaStore.Video.Media.DURATION, MyApplication.formatDuration((int) durationSeconds));

            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().insert(uri, content);
        }catch (Exception e){

        }
        try {
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(filePath))));
        }catch (Exception e){
            e.printStackTrace();
        }
        // A final copy is needed for the anonymous Runnable.
        final String outputPath = filePath;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SaveCallback callback = application.saveCallback;
                if (callback != null) {
                    // File.delete only removes an empty folder, so temp is recreated only when it
                    // was empty or already missing.
                    AppFolders.reset();
                    File folder = AppFolders.tempFolder;
                    folder.delete();
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    callback.onProgress(100);
                    Toast.makeText(application.getApplicationContext(), "save at "+outputPath, Toast.LENGTH_SHORT).show();
                    callback.onSaved(outputPath);
                }

            }
        });
        // The temp folder is also recreated here on the worker thread, whether or not a callback
        // was present.
        this.stopSelf();
        File folder = AppFolders.tempFolder;
        folder.delete();
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    int lastProgress = 0;
    /**
     * Each match posts a 0–1 fraction to the callback. For a 5.4 s cut at time=00:00:02.70, the
     * percent is 50.0 and the callback gets 0.5. The double keeps decimals that the int percent
     * drops.
     */
    private int parseProgress(String line) {
        Matcher m = Pattern.compile(timePattern).matcher(line);
        int progress = 0;
        if (!TextUtils.isEmpty(line) && line.contains("time=")) {
            while (m.find()) {
                String tag = m.group();
                String time = tag.substring(tag.lastIndexOf('=') + 1);
                String[] timeParts = time.split(":");
                float seconds =  Float.valueOf(timeParts[0]) * 3600 + Float.valueOf(timeParts[1]) * 60 + Float.valueOf(timeParts[2]);

                progress = (int) (seconds * 100 / durationSeconds);
                double percent = (seconds * 100.0 / durationSeconds);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        SaveCallback callback= application.saveCallback;
                        if (callback != null) {
                            callback.onProgress((float) (percent /100));
                        }
                    }
                });

            }
            lastProgress = progress;
        }else {
            progress = lastProgress;
        }
        return progress;
    }

}
