/*
 * Reverses the video whose path MyApplication holds, as a background IntentService job built from
 * three ffmpeg stages. onHandleIntent starts only the split into six-second segments. Each
 * successful command's finish callback then starts the next stage: one reverse command per
 * segment, then a concat join once every reverse has finished, then MediaStore registration and a
 * main-thread save report. The stage, partsLeft, progressOffset and latch fields are shared
 * between the worker thread and the library callbacks. Progress parsed from each command's time=
 * output is folded into one figure for the app's SaveCallback.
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

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.MyApplication;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;
import com.talletor.slideshowmaker.MovieMaker.SaveCallback;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ReverseVideoSer extends IntentService {
    /**
     * Callbacks from this wrapper drive the whole pipeline: each finished command starts the next
     * stage from inside the completion callback, so onHandleIntent launches only the first
     * command and then waits for the pipeline to save or fail.
     */
    FFmpeg ffmpeg = FFmpeg.getInstance(this);
    /**
     * Base name from the "name" extra. The joined file becomes outputName.mp4 or, if that exists,
     * outputName followed by the first free number.
     */
    String outputName;
    // 8 = splitting, 9 = reversing the parts, 10 = joining the parts, 11 = saved, 0 = failed
    int stage = 0;
    /** Reverse commands still to finish; joining starts when every part is done. */
    private int partsLeft;
    /** Counted down when the pipeline has saved or failed; onHandleIntent waits for it. */
    private CountDownLatch done;
    /**
     * Latest value returned by parseProgress for the running command. A successful finish adds it
     * to progressOffset and clears it.
     */
    int commandProgress = 0;
    /**
     * Sum of the finished commands' commandProgress, reset to 0 for each job. parseProgress adds
     * it before dividing by 3.
     */
    int progressOffset;

    /**
     * Last combined figure computed from a time= line. Every onProgress branch posts this field,
     * not commandProgress, to the callback.
     */
    int progress = 0;
    /**
     * Matches "time=" followed directly by hh:mm:ss and two more digits, as in time=00:01:23.45.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * Source length in seconds. It is the denominator of every percentage and also the DURATION
     * stored in MediaStore.
     */
    private float durationSeconds;
    /**
     * Runs one ffmpeg argument list asynchronously. The advance logic lives in the finish
     * callback; a command that throws the library exception here, or fails, ends the job.
     */
    private void runCommand(final String[] command) {
        try {

            // Each call registers its own handler, so every command, including each parallel
            // reverse part, keeps its own succeeded flag.
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                // Set only by onSuccess. onFinish reads it to tell success from failure, so it
                // depends on onSuccess having run before onFinish.
                boolean succeeded;

                @Override
                public void onProgress(String message) {
                    // The four branches do the same work: store the parsed value, then post the
                    // shared progress field to the main thread. The callback is fetched when the
                    // Runnable runs, so a callback cleared in the meantime is skipped.
                    if (stage == 8) {
                        commandProgress = parseProgress(message);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SaveCallback callback = application.saveCallback;
                                if (callback != null) {
                                    callback.onProgress(progress);
                                }
                            }
                        });
                    } else if (stage==9) {
                        commandProgress= parseProgress(message);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SaveCallback callback = application.saveCallback;
                                if (callback != null) {
                                    callback.onProgress(progress);
                                }
                            }
                        });
                    }else if (stage==10) {
                        commandProgress= parseProgress(message);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SaveCallback callback = application.saveCallback;
                                if (callback != null) {
                                    callback.onProgress(progress);
                                }
                            }
                        });
                    }else {
                        commandProgress = parseProgress(message);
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

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // Without onSuccess the command failed, and fail() ends the whole job,
                    // whatever the stage.
                    if (!succeeded) {
                        fail();
                        return;
                    }
                    progressOffset += commandProgress;
                    commandProgress = 0;
                    // The split has finished, so one reverse command is queued per segment file.
                    if (stage==8){
                        stage=9;
                        File outFolder = AppFolders.reverseFolder;
                        // listFiles returns null if the split folder is missing, and the loop
                        // below would then throw; an empty folder queues nothing, so joining
                        // never starts. The file system keeps no order, so the parts are sorted
                        // by name before they are numbered.
                        File[] splitParts = new File(outFolder,".VideoSplit").listFiles();
                        Arrays.sort(splitParts);
                        File reversedFolder = new File(outFolder,".VideoPartsReverse");
                        if (reversedFolder.exists()){
                            deleteRecursively(reversedFolder);
                        }
                        reversedFolder.mkdir();
                        // partsLeft is set before any reverse command starts, so every finish
                        // counts down from the full number of parts.
                        partsLeft = splitParts.length;

                        for (int i = 0; i < splitParts.length; i++) {
                            File outReverseFile = new File(reversedFolder,"reverse_video"+i+".mp4");
                            // ffmpeg's reverse and areverse filters hold the whole input in
                            // memory, so reversing short segments keeps each buffer small.
                            String[] command = {"-i", splitParts[i].getAbsolutePath(), "-vf", "reverse", "-af", "areverse",outReverseFile.getAbsolutePath()};
                            runCommand(command);
                        }
                    }else if (stage == 9 && --partsLeft == 0) {
                        stage=10;

                        File outReverseFolder = AppFolders.reverseFolder;
                        File[] reversedParts = new File(outReverseFolder,".VideoPartsReverse").listFiles();
                        if (reversedParts != null && reversedParts.length > 1) {
                            // Newest-modified part first, so input 0 is the part written last.
                            // Concat joins in input order, so the join order follows finish times,
                            // not reverse_video indices.
                            Arrays.sort(reversedParts,  LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                        }

                        // Both builders hold comma-separated arguments that are split below. The
                        // trailing comma after the last input adds no empty argument, because
                        // String.split drops trailing empty strings.
                        StringBuilder inputParams = new StringBuilder();
                        StringBuilder filterParams = new StringBuilder();

                        filterParams.append("-filter_complex,");


                        for (int i = 0; i < reversedParts.length; i++) {
                            inputParams.append("-i," + reversedParts[i].getAbsolutePath() + ",");
                            // For 2 parts this builds "[0:v:0] [0:a:0] [1:v:0] [1:a:0] ", followed
                            // by "concat=n=2:v=1:a=1 [v] [a]".
                            filterParams.append("["+i+":v:0] ["+i+":a:0] ");
                        }

                        filterParams.append("concat=n="+reversedParts.length+":v=1:a=1 [v] [a]");

                        // With two parts, inputs become {"-i", p0, "-i", p1} and filterArgs become
                        // {"-filter_complex", "[0:v:0] [0:a:0] [1:v:0] [1:a:0] concat=n=2:v=1:a=1
                        // [v] [a]"}.
                        String[] inputs = inputParams.toString().split(",");
                        String[] filterArgs = filterParams.toString().split(",");

                        File file = new File(outReverseFolder,outputName+".mp4");
                        int i=0;
                        // If clip.mp4 exists, this tries clip1.mp4, then clip2.mp4, until a name
                        // is free.
                        while(file.exists()){
                            i++;
                            file = new File(outReverseFolder,outputName+i+".mp4");
                        }
                        // Kept in a field because stage 10 and the posted Runnable read it after
                        // this callback returns.
                        outputPath = file.getAbsolutePath();
                        // The two -map options select the labelled [v] and [a] outputs of the
                        // concat filter.
                        String[] output = {"-map", "[v]", "-map", "[a]",file.getAbsolutePath()};
                        // The argument order must be: inputs first, then the filter graph, then
                        // the mappings and the output path.
                        String[] command = new String[inputs.length + filterArgs.length + output.length];
                        System.arraycopy(inputs, 0, command, 0,               inputs.length);
                        System.arraycopy(filterArgs, 0, command, inputs.length, filterArgs.length);
                        System.arraycopy(output, 0, command, inputs.length + filterArgs.length, output.length);
                        runCommand(command);
                    } else if (stage == 10) {
                        // The join has finished, so both temporary folders are removed before the
                        // result is registered.
                        File outReverseFolder = AppFolders.reverseFolder;
                        File reversedFolder = new File(outReverseFolder, ".VideoPartsReverse");
                        File splitFolder = new File(outReverseFolder, ".VideoSplit");

                        if (splitFolder.exists()){
                            deleteRecursively(splitFolder);
                        }

                        if (reversedFolder.exists()){
                            deleteRecursively(reversedFolder);
                        }
                        // Set before the Runnable is posted. A later fail() resets it to 0, and
                        // the Runnable then reports nothing.
                        stage=11;
                        // Any exception while registering is swallowed, so the save is still
                        // reported.
                        try {
                            File file = new File(outputPath);
                            long fileSize = file.length();
                            String artistName = getResources().getText(R.string.artist_name).toString();

                            ContentValues content = new ContentValues();
                            content.put(MediaStore.MediaColumns.DATA, outputPath);
                            content.put(MediaStore.MediaColumns.SIZE, fileSize);
                            content.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                            content.put(MediaStore.Video.Media.ARTIST, artistName);
                            // formatDuration receives whole seconds, so 90.5 becomes 90.
                            content.put(MediaStore.Video.Media.DURATION, MyApplication.formatDuration((int) durationSeconds));
                            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            getContentResolver().insert(uri, content);
                        }catch (Exception e){

                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SaveCallback callback = application.saveCallback;
                                if (callback != null && stage ==11) {
                                    // The scan broadcast, toast and onSaved happen only when a
                                    // callback is registered at that moment.
                                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(outputPath))));
                                    callback.onProgress(100);

                                    Toast.makeText(application.getApplicationContext(), "save at "+outputPath, Toast.LENGTH_SHORT).show();
                                    callback.onSaved(outputPath);
                                }

                            }
                        });
                        // Releases onHandleIntent. The posted Runnable may run after the service's
                        // worker has moved on.
                        done.countDown();
                    }

                }

                @Override
                public void onSuccess() {
                    succeeded = true;
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // No handler was registered, so no callback will end this job; it is ended here.
            fail();
        }
    }

    /** Ends the job unsaved; stage 0 keeps the other parts' callbacks from going on. */
    private void fail() {
        stage = 0;
        application.postFailure();
        done.countDown();
    }
    /**
     * App singleton. Its saveCallback receives progress and results, and postFailure reports a
     * failed job.
     */
    MyApplication application = MyApplication.getInstance();
    /**
     * The public no-argument constructor passes the class name to IntentService, which uses it as
     * the worker thread's name.
     */
    public ReverseVideoSer() {
        this(ReverseVideoSer.class.getName());

    }

    public ReverseVideoSer(String name) {
        super(name);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String videoPath = "";
        outputName = intent.getStringExtra("name");
        stage = 8;
        progressOffset = 0;
        // A new latch is created before the first command, because an early failure counts it
        // down.
        done = new CountDownLatch(1);

        File listFile = new File(AppFolders.listFolder, "video.txt");
        // Removes the concat list that VideoMerger appends to in the same folder.
        listFile.delete();

        // Milliseconds to seconds, so 90500 ms gives 90.5.
        durationSeconds = MyApplication.getVideoDuration() / 1000f;

        videoPath= MyApplication.getVideoPath();

        // Length of each segment in seconds. Forced keyframes at every
        // multiple of it let the segment muxer cut cleanly at those points.
        int segmentSeconds = 6;

        File outFolder = AppFolders.reverseFolder;
        File splitFolder = new File(outFolder,".VideoSplit");
        if (splitFolder.exists())
        {
            deleteRecursively(splitFolder);
        }
        splitFolder.mkdir();

        // Re-encodes with libx264 at CRF 22 and keeps all streams (-map 0). A keyframe is set
        // every 9 frames, and scene-change keyframes are turned off. Parts are named
        // split_video000.mp4, split_video001.mp4 and so on; the zero padding makes name order
        // match time order.
        String[] command= {"-i",videoPath, "-c:v", "libx264", "-crf", "22", "-map", "0",  "-segment_time",""+segmentSeconds, "-g", "9", "-sc_threshold", "0", "-force_key_frames", "expr:gte(t,n_forced*"+segmentSeconds+")", "-f", "segment",new File(splitFolder,"split_video%03d.mp4").getAbsolutePath()};

        runCommand(command);
        try {
            // Blocks the worker thread until the stage-10 finish or fail() counts down, so the
            // service is not stopped mid-pipeline.
            done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes depth-first. It stops at the first child it cannot delete and returns false, leaving
     * the remaining children. It also accepts a plain file, which is just deleted.
     */
    public static boolean deleteRecursively(File folder)
    {
        boolean deleted = true;

        if (folder.isDirectory())
        {
            String[] children = folder.list();

            // list() can return null on an I/O error, and that case is handled like an empty
            // folder.
            if (children != null)
            {
                for (int i = 0; i < children.length; ++i)
                {
                    deleted = deleteRecursively(new File(folder, children[i]));

                    if (!deleted)
                    {
                        return deleted;
                    }
                }
            }
        }

        deleted = folder.delete();
        return deleted;
    }
    private String outputPath;
    int lastProgress = 0;

    /**
     * Worked example: duration 90.5 s, line with time=00:00:45.25 and offset 0. The raw percent is
     * 45.25*100/90.5 = 50, and the stored figure is (0+50)/3 = 16.
     */
    private int parseProgress(String line) {
        Matcher m = Pattern.compile(timePattern).matcher(line);
        int progress = 0;
        if (!TextUtils.isEmpty(line) && line.contains("time=")) {
            // If one line holds several matches, the last one wins.
            while (m.find()) {
                String tag = m.group();
                String time = tag.substring(tag.lastIndexOf('=') + 1);
                String[] timeParts = time.split(":");
                float seconds =  Float.valueOf(timeParts[0]) * 3600 + Float.valueOf(timeParts[1]) * 60 + Float.valueOf(timeParts[2]);

                progress = (int) (seconds * 100 / durationSeconds);
            }
            // lastProgress keeps the raw percent of the current command. A line without time=
            // returns that raw value, not the combined one.
            lastProgress = progress;
            progress = progressOffset+ progress;
            // The offset sums the per-command figures over split, reverse and join, so dividing by
            // 3 scales the total back toward 0–100.
            progress = progress/3;
            this.progress = progress;
        }else {
            progress = lastProgress;
        }
        return progress;
    }

}
