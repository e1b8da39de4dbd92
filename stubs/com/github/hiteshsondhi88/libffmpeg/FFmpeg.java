package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the FFmpeg wrapper. Commands run the binary the load task put in place, one after
 * another in the order they are given, on one background thread; a command given from a
 * callback waits behind the one running. Callbacks arrive on the main thread.
 */
public class FFmpeg {
    private static FFmpeg instance;
    /** The context given last; it is only used when a command runs. */
    public Context context;
    /** The load task. */
    public FFmpegLoadLibraryAsyncTask ffmpegLoadLibraryAsyncTask;
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg(Context context) {
        this.context = context;
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Unlike the wrapper, which throws FFmpegCommandAlreadyRunningException while a command is
     * still running, this stub queues each command on its single thread and never throws. A failed
     * run here reports only onFinish, where the wrapper calls onFailure with the output.
     */
    public void execute(final String[] args, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        final String binary = FFmpegLoadLibraryAsyncTask.binary(context).getAbsolutePath();
        queue.execute(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
                    }
                });
                List<String> command = new ArrayList<>();
                command.add(binary);
                command.addAll(Arrays.asList(args));
                boolean success = false;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String output = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(output);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    Log.d("ffmpeg failed: " + e);
                }
                final boolean succeeded = success;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess();
                        }
                        handler.onFinish();
                    }
                });
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
