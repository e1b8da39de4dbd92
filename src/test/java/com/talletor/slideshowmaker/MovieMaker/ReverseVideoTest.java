/*
 * Robolectric tests of the reverse tile. A clip recorded by Host is handed to the home screen's
 * picker result, and ReverseVideoSer is run on a worker thread. The output in
 * AppFolders.reverseFolder is then checked with ffprobe and with 32x32 RGB frames from ffmpeg.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.ReverseVideoSer;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The reverse tile: pick a clip, name it, and the saved video runs from the clip's end to its start. */
@RunWith(RobolectricTestRunner.class)
public class ReverseVideoTest {

    /** Opens the progress screen for reversing the clip under name_back. */
    private static ProgressActivity start(String name, Uri clip) {
        AppFirst home = Host.startApp().get();
        home.findViewById(R.id.reversevideo).performClick();
        // The picker the tile started is answered with the recorded clip as its result.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(clip));
        home.fileNameInput.setText(name + "_back");
        home.saveButton.performClick();
        return Host.open(home, ProgressActivity.class).get();
    }

    /** Reverses a clip of the given length through the home screen. */
    private static void reverse(String name, int seconds) {
        Uri clip = Host.recordVideo(name, seconds, 320, 240);
        ProgressActivity progress = start(name, clip);
        Host.runService(ReverseVideoSer.class);
        File out = new File(AppFolders.reverseFolder, name + "_back.mp4");
        // Both are awaited: the file must exist and the progress screen must have closed.
        Host.idleUntil(() -> out.exists() && progress.isFinishing(), 120);
        assertEquals(100, progress.progressBar.getProgress());
        String source = Host.dataOf(clip);
        assertEquals(seconds, Host.duration(out.getPath()), 0.5);
        // The output's first frame should match the source 0.04 s before its end, one frame at the
        // clip's 25 fps. The mean byte difference must stay under 5.
        assertTrue(Host.difference(Host.frame(out.getPath(), 0), Host.frame(source, -0.04)) < 5);
        // The output's frame 0.1 s before its end should match the source's first frame.
        assertTrue(Host.difference(Host.frame(out.getPath(), -0.1), Host.frame(source, 0)) < 5);
    }

    @Test
    public void threeParts() {
        reverse("walk", 15);
    }

    @Test
    public void onePart() {
        reverse("wave", 4);
    }

    @Test
    public void clipWithoutSoundSavesNothing() {
        Uri clip = Host.recordVideo("still", 4, 320, 240);
        // Muting strips the audio stream and keeps the video stream as it is.
        Host.mute(clip);
        ProgressActivity progress = start("still", clip);
        Host.runService(ReverseVideoSer.class);
        Host.idleUntil(progress::isFinishing, 10);
        // A clip without sound ends with this toast and no output file.
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppFolders.reverseFolder, "still_back.mp4").exists());
    }
}
