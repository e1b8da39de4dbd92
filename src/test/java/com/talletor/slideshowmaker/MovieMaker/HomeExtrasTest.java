/*
 * Robolectric tests for the home screen's other features. They cover the saved-files list and the
 * FileProvider intent it sends, the feed of other apps on the home and exit screens, the exit flow
 * with and without a network, and DrawingView's highlight outline. Each test reaches AppFirst
 * through Host.startApp, which answers the permission prompt and waits for AppFirst to be started.
 * Every later screen comes from Host.open, which asserts the class of the intent the previous
 * screen started. Services run through Host.runService, which handles the started intent on a
 * worker thread while the main looper keeps idling.
 */
package com.talletor.slideshowmaker.MovieMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Picker.view.DrawingView;
import com.talletor.slideshowmaker.MovieMaker.Services.CreateVideoService;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoToMpr;
import com.talletor.slideshowmaker.MovieMaker.eclass.AdScreen;
import com.talletor.slideshowmaker.MovieMaker.model.MediaItem;
import com.talletor.slideshowmaker.MovieMaker.model.MusicItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    @Test
    public void savedFilesNewestFirstOpenThroughFileProvider() throws Exception {
        AppFirst home = Host.startApp().get();
        // A slideshow, then an MP3: the MP3 is the newer file.
        for (String color : new String[]{"red", "blue"}) {
            // The pictures go straight into the application's media list instead of through the
            // picker, so the slideshow service gets its input without any picker screens.
            MediaItem item = new MediaItem();
            item.imagePath = Host.dataOf(Host.takePicture("Camera", color, color));
            MyApplication.addMediaItem(item);
        }
        // The music is set on the application object before the service starts, the same way the
        // pictures are added instead of being picked.
        MyApplication.getInstance().selectedMusic = new MusicItem();
        MyApplication.getInstance().selectedMusic.musicPath = Host.dataOf(Host.recordTone("tune", 4));
        // The "name" extra is "show", so the list below expects show.mp4. runService takes this
        // started intent and returns only after it has been handled.
        Host.app().startService(new Intent(Host.app(), CreateVideoService.class).putExtra("name", "show"));
        Host.runService(CreateVideoService.class);

        Uri clip = Host.recordVideo("clip", 2, 320, 240);
        home.findViewById(R.id.videoaudio).performClick();
        // Tapping the tile starts a picker activity; that started intent is answered as if the
        // user chose the recorded clip.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(clip));
        home.fileNameInput.setText("song");
        home.saveButton.performClick();
        ActivityController<ProgressActivity> progress = Host.open(home, ProgressActivity.class);
        Host.runService(VideoToMpr.class);
        // The progress screen finishing marks the end of the conversion. The wait gives up after
        // 10 s.
        Host.idleUntil(() -> progress.get().isFinishing(), 10);
        home = Host.open(progress.get(), AppFirst.class).get();

        home.findViewById(R.id.savedfiles).performClick();
        SaveItems saved = Host.open(home, SaveItems.class).get();
        Host.screenshot(saved, "saved-files");
        // The ListView is the first child of the activity's content frame (see content below).
        ListView list = (ListView) content(saved);
        // The MP3 was made after the slideshow, so newest-first puts song.mp3 at index 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("song.mp3", list.getAdapter().getItem(0));
        assertEquals("show.mp4", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(saved).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The "saved" path segment stands for the storage root, and MovieMaker/Music is the folder
        // the MP3 was written to.
        assertEquals("content://com.moviemaker.slideshowmaker.videoeditorandcutter.fileprovider/saved/MovieMaker/Music/song.mp3",
                view.getData().toString());
        assertEquals("audio/mpeg", view.getType());
        // Without the read-grant flag, the app that receives this intent could not open the
        // content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the provider URI leads to the real, non-empty
        // file.
        try (InputStream in = Host.app().getContentResolver().openInputStream(view.getData())) {
            assertTrue(in.available() > 0);
        }
    }

    @Test
    public void feedOnHomeAndExitScreen() throws Exception {
        String server = FeedServer.start();
        // The feed URLs are static fields, so they are set before the app starts to point the home
        // screen at the local server.
        AppFirst.productsUrl = server + "products";
        AppFirst.imageBaseUrl = server + "image/";
        AppFirst home = Host.startApp().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyler_grid_ads);
        Host.idleUntil(() -> grid.getChildCount() == 2, 10);
        // Sorted by uid, this app left out: Photo Collage (5), then Garden Planner (7).
        assertEquals("Photo Collage", ((TextView) home.findViewById(R.id.topadname)).getText().toString());
        ImageView icon = (ImageView) home.findViewById(R.id.topadicon);
        // The icon loads after the name, so the test waits until its top-left pixel has the colour
        // the test server's image is expected to have.
        Host.idleUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF00C853, 10);
        Host.screenshot(home, "feed-home");

        grid.getChildAt(1).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The second grid entry is Garden Planner, so the store link carries its package id and
        // hl=en.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.gardenplanner&hl=en", store.getDataString());

        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.privacy, 0);
        DisplayPData privacy = Host.open(home, DisplayPData.class).get();
        // The privacy screen's content is a ScrollView whose only checked child is the TextView
        // holding the privacy text.
        TextView text = (TextView) ((ScrollView) content(privacy)).getChildAt(0);
        assertEquals(privacy.getString(R.string.privacy_text), text.getText().toString());

        // With a network, back on home opens the AdScreen exit screen instead of asking in a
        // dialog.
        home.onBackPressed();
        AdScreen exit = Host.open(home, AdScreen.class).get();
        RecyclerView exitGrid = (RecyclerView) exit.findViewById(R.id.recyler_grid_ads);
        Host.idleUntil(() -> exitGrid.getChildCount() == 2, 10);
        Host.screenshot(exit, "feed-exit");
        exit.onBackPressed();
        // The first back only shows this toast and keeps the exit screen open.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(exit.isFinishing());
        exit.onBackPressed();
        // The second back closes the exit screen, MainActivity and AppFirst; the wait gives up
        // after 5 s.
        Host.idleUntil(() -> Host.main.get().isFinishing() && home.isFinishing(), 5);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void offlineBackAsksBeforeClosing() {
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        AppFirst home = Host.startApp().get();
        home.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wan to Exit?", shadowOf(ask).getMessage());
        // The negative button dismisses the dialog. The asserts that follow show nothing finishes
        // and no exit screen starts.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing() || home.isFinishing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawingViewOutlinesInColorPrimary() {
        AppFirst home = Host.startApp().get();
        DrawingView view = new DrawingView(home, null);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(10, 50));
        // The rectangle runs from 10 to 90, so x=10 is on its left edge and y=89 on its last row
        // inside the bottom edge.
        view.setHighlight(true, new Rect(10, 10, 90, 90));
        view.onDraw(new Canvas(bitmap));
        assertEquals(0xFF3F51B5, bitmap.getPixel(10, 50));
        assertEquals(0xFF3F51B5, bitmap.getPixel(50, 89));
        // The centre stays transparent, so only the outline is drawn and the rectangle is not
        // filled.
        assertEquals(0, bitmap.getPixel(50, 50));
        // This only checks that AddStickerView can be created, started and resumed without
        // throwing.
        Robolectric.buildActivity(AddStickerView.class).setup();
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
