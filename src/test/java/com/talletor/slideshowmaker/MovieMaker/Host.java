package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: what Android, the user and the camera do around the app. The app's
 * own classes do the rest.
 */
public final class Host {
    /** External storage for every run of this JVM, so AppFolders' paths hold across tests. */
    static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * The last launched MainActivity, kept so tests can check that it finishes.
     */
    public static ActivityController<MainActivity> main;

    static {
        // This runs once, when the class loads. Later tests in the same JVM see what earlier ones
        // wrote.
        run(Arrays.asList("rm", "-rf", STORAGE.getPath()));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with short real pauses for background threads, until done. */
    public static void idleUntil(BooleanSupplier done, int seconds) {
        // Wall-clock deadline. The 1000L keeps seconds * 1000 from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            // Each round moves the main looper's clock 100 ms, then sleeps 20 ms of real time so
            // worker threads can progress. Looper time therefore runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The launcher starts MainActivity, its permission prompt is answered "allow", InitTask runs
     * to its end and AppFirst opens.
     */
    public static ActivityController<AppFirst> startApp() {
        // This must be set before MainActivity starts, so AppFolders resolves its paths under
        // STORAGE.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The prompt is taken off the queue so that the next started activity is AppFirst.
        shadow.getNextStartedActivity(); // the system's permission prompt
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // This permission is granted as well, even though it is not in the request.
        shadowOf(app()).grantPermissions("android.permission.READ_SMS");
        // All zeros means PERMISSION_GRANTED (0) for every requested permission.
        int[] granted = new int[request.requestedPermissions.length];
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        File ffmpeg = new File(AppFolders.getFfmpegPath(app()));
        // Waits until InitTask has started AppFirst and the ffmpeg binary is in place and
        // executable.
        idleUntil(() -> shadow.peekNextStartedActivity() != null && ffmpeg.canExecute(), 60);
        return open(main.get(), AppFirst.class);
    }

    /** Opens the activity the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the app opened a different activity.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Runs the service the app started last, as Android would: its intent on a worker thread, while
     * the main thread goes on; returns when the intent is handled.
     */
    public static <T extends IntentService> void runService(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Only create() is called. onHandleIntent is protected, so it is called by reflection on
        // the worker thread.
        T service = Robolectric.buildIntentService(cls, intent).create().get();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
        worker.start();
        // The main looper keeps running meanwhile, so whatever the service posts to the UI is
        // handled before this returns.
        idleUntil(() -> !worker.isAlive(), 120);
    }

    /** The camera: a clip with a moving picture and a tone, saved through the media store. */
    public static Uri recordVideo(String name, int seconds, int width, int height) {
        // The media store row comes first, because its _data column gives the path ffmpeg writes
        // to.
        Uri uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Camera", name + ".mp4", "video/mp4");
        String path = dataOf(uri);
        // testsrc2 gives a moving picture, so frames at different times differ. -shortest ends at
        // the shorter stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc2=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", path);
        // Registers the clip's length in milliseconds, so the app's MediaPlayer reports it. For
        // example, 2.02 s gives 2020.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) (duration(path) * 1000), 0));
        return uri;
    }

    /** The camera: a picture of one colour (an ffmpeg colour name), saved in the given album. */
    public static Uri takePicture(String album, String name, String color) {
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/" + album, name + ".jpg", "image/jpeg");
        ffmpeg("-f", "lavfi", "-i", "color=c=" + color + ":size=480x720", "-frames:v", "1", dataOf(uri));
        return uri;
    }

    /** A tone of the given length, saved in the media store's music. */
    public static Uri recordTone(String name, int seconds) {
        Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music", name + ".mp3", "audio/mpeg");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, dataOf(uri));
        return uri;
    }

    private static Uri insert(Uri table, String folder, String name, String mime) {
        ContentValues values = new ContentValues();
        values.put("relative_path", folder);
        values.put("_display_name", name);
        values.put("mime_type", mime);
        Uri uri = app().getContentResolver().insert(table, values);
        // The media store gives a path whose folders may not exist yet, and ffmpeg does not create
        // them.
        new File(dataOf(uri)).getParentFile().mkdirs();
        return uri;
    }

    /** Takes the sound off a recorded clip. */
    public static void mute(Uri clip) {
        String path = dataOf(clip);
        // ffmpeg cannot write over its input, so it writes clip.mp4.mp4 and the rename puts it
        // back. The .mp4 ending picks the muxer.
        ffmpeg("-i", path, "-an", "-c", "copy", path + ".mp4");
        new File(path + ".mp4").renameTo(new File(path));
    }

    public static String dataOf(Uri uri) {
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            // Assumes the row exists, because every URI passed here came from insert.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    public static void ffmpeg(String... args) {
        // -y overwrites without asking. stdin is closed in run, so a prompt could never be
        // answered.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        run(command);
    }

    /** Length in seconds, from ffprobe. */
    public static double duration(String path) {
        return Double.parseDouble(new String(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", path))).trim());
    }

    /** Stream facts from ffprobe, e.g. "codec_type" or "width,height". */
    public static String streams(String path, String entries) {
        return new String(run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "stream=" + entries,
                "-of", "csv=p=0", path))).trim();
    }

    /** The frame at the given second (negative: counted from the end) as 32x32 RGB bytes. */
    public static byte[] frame(String path, double second) {
        // -sseof seeks from the end, so -0.04 is the last frame at 25 fps. The output is 32 * 32 *
        // 3 = 3072 bytes.
        return run(Arrays.asList("ffmpeg", "-loglevel", "error", second < 0 ? "-sseof" : "-ss", String.valueOf(second),
                "-i", path, "-frames:v", "1", "-vf", "scale=32:32", "-f", "rawvideo", "-pix_fmt", "rgb24", "pipe:"));
    }

    /** Mean difference per byte between two frames. */
    public static double difference(byte[] a, byte[] b) {
        // b must be at least as long as a. The result lies between 0 and 255.
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return sum / (double) a.length;
    }

    private static byte[] run(List<String> command) {
        try {
            // stderr goes to the test's output. stdout is read to the end before waitFor, so a
            // full pipe cannot block the process.
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            // A non-zero exit fails the test, with the command line as the message.
            assertEquals(String.join(" ", command), 0, process.waitFor());
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves what the activity's window shows as target/screens/name.png. */
    public static void screenshot(Activity activity, String name) {
        View view = activity.getWindow().getDecorView();
        // Needs a laid-out window, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
