/*
 * Checks the launch path through MainActivity's permission handling. With permissions granted, the
 * app makes its media folders, puts a runnable ffmpeg in place and reaches the home screen. A
 * denial ends with a toast. A permanent denial leads to the app's settings page, and granting
 * there runs the same setup. Each test drives the activities through Robolectric and waits with
 * Host.idleUntil for work that is not done on the spot.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedPermissionsMakeFoldersLoadFfmpegAndOpenHome() throws Exception {
        AppFirst home = Host.startApp().get();
        assertFalse(home.isFinishing());
        for (File folder : new File[]{AppFolders.imageFolder, AppFolders.videoFolder, AppFolders.tempFolder,
                AppFolders.musicFolder, AppFolders.frameFolder, AppFolders.outputFolder}) {
            assertTrue(folder.getPath(), folder.isDirectory());
        }
        // Running the binary with -version proves it is in place and can execute: the first output
        // must begin with "ffmpeg version" and the process must exit with 0.
        Process version = new ProcessBuilder(Arrays.asList(AppFolders.getFfmpegPath(home), "-version")).start();
        assertTrue(new String(version.getInputStream().readAllBytes()).startsWith("ffmpeg version"));
        assertEquals(0, version.waitFor());
    }

    @Test
    public void deniedPermissionsStopAtTheLaunchScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        // Request code 100 with results {granted, denied, granted}. The single -1 among the zeros
        // is enough to end at the toast.
        main.onRequestPermissionsResult(100, main.requiredPermissions, new int[]{0, -1, 0});
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5);
        assertEquals("Unable to get Permission", ShadowToast.getTextOfLatestToast());
        // Nothing is started after the prompt, so the app stays on the launch screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void permissionsGrantedInSettingsAfterAPermanentDenialRunTheSetup() {
        // A true flag stored under the CAMERA permission in the "Session" preferences sets up the
        // permanent-denial case the test name describes, so setup shows a dialog rather than the
        // system prompt.
        Host.app().getSharedPreferences("Session", 0).edit().putBoolean("android.permission.CAMERA", true).commit();
        ShadowEnvironment.setExternalStorageDirectory(Host.STORAGE.toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        shadowOf(Host.app()).grantPermissions(main.requiredPermissions);
        // The return from settings arrives as RESULT_CANCELED with no data. The grant made just
        // before is all the activity has to pick up.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        File ffmpeg = new File(AppFolders.getFfmpegPath(main));
        // Waits up to 30 for both the next activity and an executable ffmpeg, because either alone
        // does not show that setup has finished.
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null && ffmpeg.canExecute(), 30);
        assertFalse(Host.open(main, AppFirst.class).get().isFinishing());
        assertTrue(AppFolders.outputFolder.isDirectory());
    }
}
