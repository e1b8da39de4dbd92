package com.talletor.slideshowmaker.MovieMaker;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the app as Android does, from the launcher to the home screen, saves a PNG of each
 * screen under target/screens and prints what the home screen offers. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Returns once the home screen is up; the launch screen and the home screen are both saved
        // as pictures below.
        AppFirst home = Host.startApp().get();
        Host.screenshot(Host.main.get(), "start-main");
        Host.screenshot(home, "start-home");
        // These are the six home tiles. Each one holds a txteditor label, and that label's text is
        // printed.
        int[] tiles = {R.id.editor, R.id.videoaudio, R.id.videoeditor, R.id.reversevideo, R.id.videomerger, R.id.savedfiles};
        for (int tile : tiles) {
            System.out.println("tile: " + ((TextView) home.findViewById(tile).findViewById(R.id.txteditor)).getText());
        }
        // findItem gives null when privacy is not in the menu, and then getTitle throws.
        Menu menu = shadowOf(home).getOptionsMenu();
        System.out.println("menu: " + menu.findItem(R.id.privacy).getTitle());
        // Runs the same ffmpeg the app runs, so the printed first line shows which build the tests
        // use.
        Process version = new ProcessBuilder(Arrays.asList(AppFolders.getFfmpegPath(home), "-version")).start();
        System.out.println(new String(version.getInputStream().readAllBytes()).split("\n")[0]);
    }
}
