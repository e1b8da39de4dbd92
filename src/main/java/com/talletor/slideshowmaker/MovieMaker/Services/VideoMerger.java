/*
 * Merges the app's video list into one file. Each source is first scaled one at a time through the
 * FFmpeg library into mergeFolder. The intermediate paths are appended to a concat list, and a
 * child ffmpeg process then joins them by stream copy. processQueue handles one item per call and
 * is re-entered from the library's success callback; past the last item it runs the join,
 * registers the result and cleans up. onHandleIntent resets index, offset and the latch, starts
 * the queue and waits until the join saves or a step fails.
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
import com.talletor.slideshowmaker.MovieMaker.utils.ProcessHelper;
import com.talletor.slideshowmaker.MovieMaker.SaveCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoMerger extends IntentService {
    /**
     * Static list in listFolder named video.txt, with one "file '<path>'" line per queued item.
     * Each job deletes it first, so a merge starts from an empty list.
     */
    public static File  concatListFile;
    String[] ffmpegCommand;
    /**
     * The library instance used only for the scaling commands. The final join runs as a separate
     * process.
     */
    FFmpeg ffmpeg = FFmpeg.getInstance(this);

    MyApplication application = MyApplication.getInstance();
    String fileName;
    private float durationSeconds;
    /**
     * Position in MyApplication.getVideoList() of the item being scaled. It only advances in
     * onSuccess.
     */
    int index;
    /** Counted down when the merge has saved or failed; onHandleIntent waits for it. */
    private CountDownLatch done;
    public VideoMerger() {
        this(VideoMerger.class.getName());
    }
    public VideoMerger(String name) {
        super(name);
    }
    /**
     * Intermediate scaled files. The main-thread Runnable deletes them after the merge is saved.
     */
    ArrayList<String> outputPaths = new ArrayList<>();
    public final void processQueue(){
        if (index<MyApplication.getVideoList().size()){
            // Captures the index, so onFinish can tell whether onSuccess advanced it.
            final int item = index;
            // The name has one-second resolution; the queue index keeps parts started in the
            // same second (short clips scale in well under one) on paths of their own.
            final String outputVideoPath = new File(AppFolders.mergeFolder, "video_" + index + "_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date()) + ".mp4").getAbsolutePath();
            outputPaths.add(outputVideoPath);
            String videoPath =MyApplication.getVideoList().get(index);
            // Scales by min(720/iw, 600/ih) to fit inside 720x600 while keeping the aspect ratio,
            // then pads the frame centred. A 1920x1080 input scales by 0.375 to 720x405, with 195
            // rows of padding split above and below. The escaped commas stay inside the
            // expressions rather than separating filters. Giving every part the same frame size
            // and codecs lets the join copy streams.
            final String[] scaleCommand = {
                    "-i",videoPath, "-vf", "scale=iw*min(720/iw\\,600/ih):ih*min(720/iw\\,600/ih),pad=720:600:(720-iw)/2:(600-ih)/2",
                    "-c:v", "libx264", "-c:a", "aac",
                    "-preset", "ultrafast",
                    "-crf", "25",
                    outputVideoPath
            };

            // Quoted, in the line format the concat demuxer reads.
            String line = String.format("file '%s'",
                    outputVideoPath);

            if (!AppFolders.listFolder.exists()){
                AppFolders.listFolder.mkdirs();
            }
            concatListFile = new File(AppFolders.listFolder,"video.txt");
            if (!concatListFile.exists()) {
                try {
                    concatListFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(concatListFile, true));
                buf.append(line);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {

                ffmpeg.execute(scaleCommand, new FFmpegExecuteResponseHandler() {
                    @Override
                    public void onFinish() {
                        // A failed scale command finishes without the success hook, so index
                        // has not moved on.
                        if (index == item) {
                            fail();
                        }
                    }

                    @Override
                    public void onProgress(String message) {
                        parseProgress(message);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SaveCallback callback= application.saveCallback;

                                if (callback!=null){
                                    // The finished items' share plus the current item's, as a
                                    // fraction of the total duration.
                                    callback.onProgress((float) (lastProgress+offset)/100);
                                }
                            }
                        });
                    }

                    @Override
                    public void onStart() {
                    }

                    // A failing scale command is reported by onFinish() instead.
                    @Override
                    public void onSuccess() {
                        // Adds this item's last percent to the offset, then starts the next item
                        // from inside the callback, so items never scale at the same time.
                        offset += lastProgress;
                        index++;
                        processQueue();
                    }
                });

            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
                // Execution was refused and no handler will run, so the merge ends here.
                fail();
            }
        }else {
            application= MyApplication.getInstance();

            String outputPath = new File(AppFolders.mergeFolder, fileName + ".mp4").getAbsolutePath();
            // The concat demuxer reads the list, and "-safe 0" lets it accept absolute paths. "-c
            // copy" joins without re-encoding, and +genpts regenerates timestamps.
            ffmpegCommand= new String[]{AppFolders.getFfmpegPath(this),
                    "-auto_convert","1" ,"-f", "concat", "-safe", "0", "-i", concatListFile.getAbsolutePath(),  "-c", "copy","-fflags", "+genpts",outputPath};

            System.gc();
            Process process = null;

            try {
                // Spins until the list file exists, which it does once any item has been queued.
                while (!concatListFile.exists()) {
                }
                process = Runtime.getRuntime().exec(ffmpegCommand);

                BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                // Reading stderr prevents a full pipe from stalling ffmpeg. The loop ends only
                // when ProcessHelper.isFinished reports true.
                while (true) {
                    //Check if process has ended
                    if (ProcessHelper.isFinished(process)) {
                        break;
                    }

                    String lineOfInfo;

                    try {
                        lineOfInfo = errorStream.readLine();
                        if (lineOfInfo != null) {
                            parseProgress(lineOfInfo);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                ProcessHelper.destroy(process);
            }
            // On failure, fail() counts the latch down and the job returns before registering
            // anything.
            if (ProcessHelper.failed(process)) {
                fail();
                return;
            }

            // Any exception while registering is swallowed, so the save is still reported.
            try {
                File file = new File(outputPath);
                long fileSize = file.length();
                String artistName = getResources().getText(R.string.artist_name).toString();

                ContentValues content = new ContentValues();
                content.put(MediaStore.MediaColumns.DATA, outputPath);
                content.put(MediaStore.MediaColumns.SIZE, fileSize);
                content.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                content.put(MediaStore.Video.Media.ARTIST, artistName);
                // formatDuration receives whole seconds of the total duration.
                content.put(MediaStore.Video.Media.DURATION, MyApplication.formatDuration((int) durationSeconds));

                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                getContentResolver().insert(uri, content);
            }catch (Exception e){

            }
            try {
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(outputPath))));
            }catch (Exception e){
                e.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SaveCallback callback = application.saveCallback;
                    if (callback != null) {
                        // The intermediates and the temp folder are cleaned up only when a
                        // callback is registered.
                        AppFolders.reset();
                        File folder = AppFolders.tempFolder;
                        folder.delete();
                        for (int i=0;i<outputPaths.size();i++){
                            File file = new File(outputPaths.get(i));
                            if (file.exists()){
                                file.delete();
                            }
                        }
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        callback.onProgress(100f);
                        Toast.makeText(application.getApplicationContext(), "save at "+outputPath, Toast.LENGTH_SHORT).show();
                        callback.onSaved(outputPath);
                    }

                }
            });
            this.stopSelf();
            // Clears the shared selection once the merge is saved.
            MyApplication.selectedItems.clear();
            File cacheFolder = AppFolders.cacheFolder;
            // File.delete only removes an empty folder.
            cacheFolder.delete();
            File tempFolder = AppFolders.tempFolder;
            tempFolder.delete();
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            // Releases onHandleIntent once the merge is saved.
            done.countDown();
        }
    }
    /** Ends the merge unsaved. */
    private void fail() {
        // Counts the latch down, so onHandleIntent stops waiting after a failed scale or join.
        application.postFailure();
        done.countDown();
    }
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    @Override
    protected void onHandleIntent(Intent intent) {
        // Per-job reset. The latch must exist before processQueue, because a refused first command
        // calls fail().
        index=0;
        this.offset=0;
        done = new CountDownLatch(1);
        this.fileName = intent.getStringExtra("name");

        File listFile = new File(AppFolders.listFolder, "video.txt");
        listFile.delete();

        // Milliseconds to seconds, so 60000 gives 60.0. This is the denominator of every item's
        // percent.
        durationSeconds = MyApplication.getVideoDuration() / 1000f;
        processQueue();
        try {
            // The commands run on after processQueue returns; the service lives until they end.
            done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sum of the finished items' last percents.
     */
    int offset =0;
    int lastProgress = 0;
    /**
     * Worked example: duration 60 s, a line with time=00:00:15.00 and offset 40. The raw percent
     * is 25, lastProgress becomes 25 and the method returns 65. The callback then gets (25+40)/100
     * = 0.65.
     */
    final int parseProgress(String line) {
        Matcher m = Pattern.compile(timePattern).matcher(line);
        int progress = 0;
        if (!TextUtils.isEmpty(line) && line.contains("time=")) {
            while (m.find()) {
                String tag = m.group();
                String time = tag.substring(tag.lastIndexOf('=') + 1);
                String[] timeParts = time.split(":");
                float seconds =  Float.valueOf(timeParts[0]) * 3600 + Float.valueOf(timeParts[1]) * 60 + Float.valueOf(timeParts[2]);
                progress = (int) (seconds * 100 / durationSeconds);
            }
            lastProgress = progress;
            // Adds the finished items' share to the returned value only; lastProgress keeps the
            // current item's share.
            progress+= offset;
        }else {
            progress = lastProgress;
        }
        return progress;
    }
}
