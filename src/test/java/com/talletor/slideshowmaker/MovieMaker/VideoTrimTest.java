/*
 * Trims a 15 s clip in VideoEditorActivity. The two seek bars set start and end in milliseconds.
 * The save dialog rejects an empty name and a name already used. The VideoEdit service writes
 * cut.mp4 under trimFolder.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoEdit;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimTest {

    @Test
    public void cutFromThreeToNineSecondsGivesSixSecondsStartingAtThree() {
        AppFirst home = Host.startApp().get();
        Uri clip = Host.recordVideo("long", 15, 320, 240);
        home.findViewById(R.id.videoeditor).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(clip));
        VideoEditorActivity editor = Host.open(home, VideoEditorActivity.class).get();
        ((SeekBar) editor.findViewById(R.id.trim_start)).setProgress(3000);
        ((SeekBar) editor.findViewById(R.id.trim_end)).setProgress(9000);
        Host.screenshot(editor, "trim-editor");
        editor.findViewById(R.id.trim_save).performClick();
        editor.saveDialog.findViewById(R.id.save).performClick();
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());
        // An empty name shows the toast and starts no service at all.
        assertNull(shadowOf(editor.getApplication()).peekNextStartedService());

        ((EditText) editor.saveDialog.findViewById(R.id.savefile)).setText("cut");
        editor.saveDialog.findViewById(R.id.save).performClick();
        ProgressActivity progress = Host.open(editor, ProgressActivity.class).get();
        Host.runService(VideoEdit.class);
        Host.idleUntil(progress::isFinishing, 30);

        String cut = new File(AppFolders.trimFolder, "cut.mp4").getPath();
        // A start of 3000 and an end of 9000 give 9 − 3 = 6 s, within 0.3 s.
        assertEquals(6, Host.duration(cut), 0.3);
        String source = Host.dataOf(clip);
        // The cut's first frame must be at least four times closer to the source's frame at 3 s
        // than to its frame at 0 s. This shows the cut begins at the start mark, not at the start
        // of the clip.
        assertTrue(Host.difference(Host.frame(cut, 0), Host.frame(source, 3)) < Host.difference(Host.frame(cut, 0), Host.frame(source, 0)) / 4);

        // Saving again under the same name is refused, because cut.mp4 now exists.
        editor.findViewById(R.id.trim_save).performClick();
        editor.saveDialog.findViewById(R.id.save).performClick();
        assertEquals("File All Ready Exist", ShadowToast.getTextOfLatestToast());
    }
}
