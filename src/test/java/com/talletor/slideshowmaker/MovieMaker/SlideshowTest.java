/*
 * Robolectric tests of the slideshow flow. Pictures are chosen in ImagePickerActivity or handed
 * back directly as image_uris, ordered in PhotoSelection, given music and a frame in
 * PreviewActivity, and rendered by CreateVideoService into AppFolders.outputFolder. Results are
 * checked by sampling 32x32 RGB frames at chosen seconds and comparing them with solid colours.
 * The touch helpers send MotionEvents through the root view so gestures pass through the window's
 * normal dispatch. idle advances the main looper's clock so animations and delayed steps can
 * finish.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Picker.ImagePickerActivity;
import com.talletor.slideshowmaker.MovieMaker.Services.CreateVideoService;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    /**
     * These are ffmpeg colour names; index i is the colour whose RGB channel i alone is 255 (red
     * 255,0,0; lime 0,255,0; blue 0,0,255). solid relies on this.
     */
    static final String[] COLOURS = {"red", "lime", "blue"};

    @Test
    public void picturesFromAnAlbumInTheNewOrder() {
        AppFirst home = Host.startApp().get();
        for (int i = 0; i < 3; i++) {
            Host.takePicture("Trip", "p" + i, COLOURS[i]);
        }
        home.findViewById(R.id.editor).performClick();
        ImagePickerActivity picker = Host.open(home, ImagePickerActivity.class).get();
        Host.idleUntil(() -> picker.findViewById(R.id.recycler_view) != null, 10);
        RecyclerView albums = picker.findViewById(R.id.recycler_view);
        // All three pictures are in the Trip album, so the album list has exactly one entry.
        Host.idleUntil(() -> albums.getChildCount() == 1, 10);
        idle(500);
        Host.screenshot(picker, "slideshow-albums");
        tap(albums.getChildAt(0));
        GridView grid = picker.findViewById(R.id.gallery_grid);
        Host.idleUntil(() -> grid.getChildCount() == 3, 10);
        // The pager slides to the pictures page; a person taps once it has come in.
        idle(1000);
        Host.screenshot(picker, "slideshow-pictures");
        for (int i = 0; i < 3; i++) {
            tap(grid.getChildAt(i));
            idle(500);
        }
        Host.screenshot(picker, "slideshow-picked");
        picker.findViewById(R.id.done).performClick();
        // The picker's own intent stands in for the request home made, and its result intent is
        // delivered back to home.
        shadowOf(home).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        PhotoSelection selection = Host.open(home, PhotoSelection.class).get();
        RecyclerView selected = selection.findViewById(R.id.selected_grid);
        idle(500);
        // A long press on the first picture, then dragging it past the second.
        int[] from = centre(selected.getChildAt(0)), to = centre(selected.getChildAt(1));
        // Holding the finger down for 1 s lets the list treat the touch as a long press before the
        // drag starts.
        touch(selected, MotionEvent.ACTION_DOWN, from[0], from[1]);
        idle(1000);
        for (int step = 1; step <= 6; step++) {
            // Each step moves a quarter of the gap, so step 6 ends at from + 1.5 × gap, half a
            // cell past the second picture, before lifting at to.
            touch(selected, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 4, from[1]);
            idle(100);
        }
        touch(selected, MotionEvent.ACTION_UP, to[0], to[1]);
        idle(1000);
        Host.screenshot(selection, "slideshow-reordered");
        selection.findViewById(R.id.next).performClick();

        PreviewActivity preview = Host.open(selection, PreviewActivity.class).get();
        preview.findViewById(R.id.save_video).performClick();
        type(preview, "");
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());
        // An empty name only shows the toast; no render service is started.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        String video = save(preview, "trip");
        // Three pictures at 2 s each give a 6 s video.
        assertEquals(6, Host.duration(video), 0.1);
        int[] order = {1, 0, 2};
        for (int i = 0; i < 3; i++) {
            // Frames at 1, 3 and 5 s fall mid-slot for pictures 0, 1 and 2. The order {1,0,2}
            // means lime comes first after the drag swapped the first two.
            assertTrue(Host.difference(Host.frame(video, 1 + 2 * i), solid(order[i])) < 10);
        }
    }

    @Test
    public void musicAndFrame() {
        AppFirst home = Host.startApp().get();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // COLOURS[2 - i] gives blue, lime, red. The picker result carries plain file paths
            // parsed as URIs.
            uris.add(Uri.parse(Host.dataOf(Host.takePicture("Trip", "m" + i, COLOURS[2 - i]))));
        }
        home.findViewById(R.id.editor).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("image_uris", uris));
        PhotoSelection selection = Host.open(home, PhotoSelection.class).get();
        selection.findViewById(R.id.next).performClick();
        PreviewActivity preview = Host.open(selection, PreviewActivity.class).get();
        preview.findViewById(R.id.music).performClick();
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Host.recordTone("tone", 20)));
        RecyclerView frames = preview.findViewById(R.id.frame_list);
        idle(500);
        // The frame at list position 1 is chosen; the test below samples frame2's pixel as the
        // expected edge colour.
        frames.getChildAt(1).findViewById(R.id.clickableView1).performClick();
        idle(500);
        Host.screenshot(preview, "slideshow-preview");
        preview.findViewById(R.id.save_video).performClick();
        String video = save(preview, "framed");
        // The sound stops at imageDuration x pictures - 1 s.
        assertTrue(Host.streams(video, "codec_type,duration").contains("audio,5.0"));
        int edge = BitmapFactory.decodeResource(preview.getResources(), R.drawable.frame2).getPixel(0, 0);
        byte[] first = Host.frame(video, 0);
        // This is the byte offset of pixel (16,16) in a 32-wide rgb24 frame: (16 × 32 + 16) × 3 =
        // 1584.
        int centre = (16 * 32 + 16) * 3;
        for (int i = 0; i < 3; i++) {
            // The red frame at the edge, the first (blue) picture inside.
            assertEquals(edge >> (16 - 8 * i) & 0xff, first[i] & 0xff, 30);
            // The centre is the first picture, blue, so only channel 2 is near 255.
            assertEquals(i == 2 ? 255 : 0, first[centre + i] & 0xff, 30);
        }
    }

    @Test
    public void noPicturesSaveNothing() {
        AppFirst home = Host.startApp().get();
        home.findViewById(R.id.editor).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("image_uris", new ArrayList<Uri>()));
        PhotoSelection selection = Host.open(home, PhotoSelection.class).get();
        selection.findViewById(R.id.next).performClick();
        PreviewActivity preview = Host.open(selection, PreviewActivity.class).get();
        preview.findViewById(R.id.save_video).performClick();
        // save returns the expected path even when rendering fails, so the file's absence can be
        // asserted.
        String video = save(preview, "empty");
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(video).exists());
    }

    /** A 32x32 frame all of the given colour of COLOURS. */
    private static byte[] solid(int colour) {
        byte[] frame = new byte[32 * 32 * 3];
        // Starting at the channel offset and stepping by 3 sets that one channel in all 1024
        // pixels.
        for (int i = colour; i < frame.length; i += 3) {
            frame[i] = (byte) 255;
        }
        return frame;
    }

    private static void type(Activity activity, String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.savefile)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
    }

    /** Saves under the name, runs the service and waits for the progress screen to close. */
    private static String save(Activity preview, String name) {
        type(preview, name);
        ProgressActivity progress = Host.open(preview, ProgressActivity.class).get();
        Host.runService(CreateVideoService.class);
        // The progress screen finishing signals that the render has ended; the output path is
        // built from the name and not read from the app.
        Host.idleUntil(progress::isFinishing, 10);
        return new File(AppFolders.outputFolder, name + ".mp4").getPath();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The result is in window coordinates, which is what touch expects for dispatch from the
        // root view.
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** A finger's tap on the middle of the view. */
    private static void tap(View view) {
        int[] at = centre(view);
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A touch event at (x, y) of the view's window, sent through the window. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now". x and y are window coordinates because the
        // event enters at the root view.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
