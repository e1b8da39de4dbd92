/*
 * Covers the video-to-audio tile. The test answers the picker the tile starts with a recorded
 * clip, names the output in the save dialog, and runs the VideoToMpr service while
 * ProgressActivity waits. A clip whose sound was removed ends with the failure toast. A normal
 * clip yields song.mp3, holding only audio and as long as the source.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoToMpr;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoToMp3Test {

    @Test
    public void clipWithoutSoundSavesNothing() {
        AppFirst home = Host.startApp().get();
        Uri clip = Host.recordVideo("hush", 3, 320, 240);
        Host.mute(clip);
        home.findViewById(R.id.videoaudio).performClick();
        // The picker intent the tile started is answered with RESULT_OK and the clip's Uri as
        // data, as a picker app would answer it.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(clip));
        ((EditText) home.saveDialog.findViewById(R.id.savefile)).setText("hush");
        home.saveButton.performClick();
        ProgressActivity progress = Host.open(home, ProgressActivity.class).get();
        Host.runService(VideoToMpr.class);
        Host.idleUntil(progress::isFinishing, 10);
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedClipBecomesAnMp3OfItsLength() {
        AppFirst home = Host.startApp().get();
        Uri clip = Host.recordVideo("voice", 5, 320, 240);
        home.findViewById(R.id.videoaudio).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(clip));
        // Saving with the name field empty shows the toast and writes no file named just ".mp3".
        home.saveButton.performClick();
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppFolders.audioFolder, ".mp3").exists());

        ((EditText) home.saveDialog.findViewById(R.id.savefile)).setText("song");
        home.saveButton.performClick();
        // Saving starts a service, checked by class name to be VideoToMpr before anything runs.
        assertEquals(VideoToMpr.class.getName(), shadowOf(home.getApplication()).peekNextStartedService().getComponent().getClassName());
        ProgressActivity progress = Host.open(home, ProgressActivity.class).get();
        Host.runService(VideoToMpr.class);
        // Host.runService runs the queued service; the wait then lasts up to 30 until
        // ProgressActivity finishes.
        Host.idleUntil(progress::isFinishing, 30);

        File mp3 = new File(AppFolders.audioFolder, "song.mp3");
        assertEquals("audio", Host.streams(mp3.getPath(), "codec_type"));
        // The durations must agree within 0.2: a 5 s source must give between 4.8 s and 5.2 s of
        // audio.
        assertEquals(Host.duration(Host.dataOf(clip)), Host.duration(mp3.getPath()), 0.2);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
        // When done, the bar reads 100, ProgressActivity starts AppFirst anew, and the old home
        // screen has been finished.
        assertEquals(AppFirst.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
