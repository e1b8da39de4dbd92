/*
 * Drives the merge tile from start to finish. pickAll ticks every video the Gallery lists and
 * hands the Gallery's result back to the home screen. Each test then opens ProgressActivity, runs
 * the VideoMerger service by hand and checks either the file under mergeFolder or the toast.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoMerger;
import com.talletor.slideshowmaker.MovieMaker.multiple_media_picker.Gallery;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** The merger tile: tick videos in the Gallery, name the result, and they play one after the other. */
@RunWith(RobolectricTestRunner.class)
public class VideoMergerTest {

    /** Opens the Gallery from the home screen, ticks every video it lists, taps done and saves as name. */
    private static AppFirst pickAll(String name) {
        AppFirst home = Host.startApp().get();
        home.findViewById(R.id.videomerger).performClick();
        Gallery gallery = Host.open(home, Gallery.class).get();
        ListView list = gallery.findViewById(R.id.gallery_list);
        // Each row is clicked once, which ticks it. With two recorded clips the loop runs for
        // positions 0 and 1.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        list.jumpDrawablesToCurrentState(); // the ticks show without their animation
        Host.screenshot(gallery, "merge-gallery");
        gallery.findViewById(R.id.done).performClick();
        // Results are not passed between activities here on their own, so the Gallery's result
        // code and intent are handed to the home screen by hand, as onActivityResult would get
        // them.
        shadowOf(home).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        home.fileNameInput.setText(name);
        home.saveButton.performClick();
        return home;
    }

    @Test
    public void mergesTwoSizes() {
        // A 4 s clip at 320x240 and a 6 s clip at 640x360. The merge must last about 4 + 6 = 10 s,
        // give or take half a second.
        Host.recordVideo("small", 4, 320, 240);
        Host.recordVideo("wide", 6, 640, 360);
        AppFirst home = pickAll("both");
        ProgressActivity progress = Host.open(home, ProgressActivity.class).get();
        Host.runService(VideoMerger.class);
        File out = new File(AppFolders.mergeFolder, "both.mp4");
        // Waits up to 120 until the output exists and the progress screen has closed.
        Host.idleUntil(() -> out.exists() && progress.isFinishing(), 120);
        assertEquals(10, Host.duration(out.getPath()), 0.5);
        // The result has one video stream at 720x600, followed by one audio stream. This is
        // neither clip's size, so the merger puts both clips on a common frame.
        assertEquals("video,720,600\naudio", Host.streams(out.getPath(), "codec_type,width,height"));
    }

    @Test
    public void brokenClipSavesNothing() throws Exception {
        Host.recordVideo("whole", 2, 320, 240);
        // A recording that broke off: its index at the end is missing.
        try (RandomAccessFile file = new RandomAccessFile(Host.dataOf(Host.recordVideo("broken", 2, 320, 240)), "rw")) {
            // Cutting the file to 1024 bytes keeps its start but drops everything after.
            file.setLength(1024);
        }
        AppFirst home = pickAll("none");
        ProgressActivity progress = Host.open(home, ProgressActivity.class).get();
        Host.runService(VideoMerger.class);
        Host.idleUntil(progress::isFinishing, 10);
        // The failure shows this toast and leaves no none.mp4 behind, not even a partial one.
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppFolders.mergeFolder, "none.mp4").exists());
    }

    @Test
    public void oneClipIsNotEnough() {
        Host.recordVideo("alone", 4, 320, 240);
        pickAll("single");
        // Picking a single clip ends at this toast right after saving.
        assertEquals("Please Select Minimume Two Video", ShadowToast.getTextOfLatestToast());
    }
}
