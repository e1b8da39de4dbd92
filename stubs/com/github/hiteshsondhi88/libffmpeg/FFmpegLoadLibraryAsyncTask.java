package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the FFmpeg wrapper's load task. The wrapper ships Android builds of ffmpeg; here
 * the host's ffmpeg (Debian's, found on the PATH) is linked in as the binary at
 * {@code <files dir>/ffmpeg}, the path the app runs, and the load handler is told the outcome.
 */
public class FFmpegLoadLibraryAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final String cpuName;
    private final FFmpegLoadBinaryResponseHandler handler;

    public FFmpegLoadLibraryAsyncTask(Context context, String cpuName, FFmpegLoadBinaryResponseHandler handler) {
        this.context = context;
        this.cpuName = cpuName;
        this.handler = handler;
    }

    static File binary(Context context) {
        return new File(context.getFilesDir(), "ffmpeg");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // cpuName is only logged here, while the wrapper picks which bundled binary to install by
        // it.
        Log.d("Loading FFmpeg for " + cpuName);
        File target = binary(context);
        if (target.canExecute()) {
            return true;
        }
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File host = new File(dir, "ffmpeg");
            if (host.canExecute()) {
                try {
                    target.getParentFile().mkdirs();
                    target.delete();
                    Files.createSymbolicLink(target.toPath(), host.toPath());
                    return true;
                } catch (IOException e) {
                    Log.d("Could not link ffmpeg: " + e);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }
}
