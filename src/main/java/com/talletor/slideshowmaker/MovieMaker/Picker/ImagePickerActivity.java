/*
 * Lets the user pick pictures across albums on a two-page pager. The fragments on its pages can
 * reach this activity through the static instance to test, add and remove Uris in one shared list.
 * Choosing an album refills the static album list from the media store and flips to the picture
 * page, and the done button returns the list.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

import java.util.ArrayList;

/**
 * Pictures of an album (page 0) and the albums (page 1); the done button returns the tapped
 * pictures in tap order as "image_uris".
 */
public class ImagePickerActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so it points at the most recently created picker.
     */
    private static ImagePickerActivity instance;
    ArrayList<Uri> selectedImages = new ArrayList<>();
    ViewPager viewPager;

    public static ImagePickerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_image_picker);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PickerPagerAdapter(this, getSupportFragmentManager()));
        // Opens on the albums page; openBucket later switches to page 0.
        viewPager.setCurrentItem(1);
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", selectedImages));
                finish();
            }
        });
    }

    public boolean isImageSelected(Uri uri) {
        return selectedImages.contains(uri);
    }

    /**
     * Appends even if the Uri is already present. removeImage drops just the first equal entry,
     * since both go by Uri.equals.
     */
    public void addImage(Uri uri) {
        selectedImages.add(uri);
    }

    public void removeImage(Uri uri) {
        selectedImages.remove(uri);
    }

    /** Shows the pictures of the named album on page 0, as Uris of their file paths. */
    public void openBucket(String name) {
        MultiMediaFragment.albumUris.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                "bucket_display_name = ?", new String[]{name}, "date_added");
        // Rows come oldest first by date_added, and each _data file path becomes a Uri without a
        // scheme.
        while (cursor.moveToNext()) {
            MultiMediaFragment.albumUris.add(Uri.parse(cursor.getString(0)));
        }
        cursor.close();
        // The list is static and shared, so the grid adapter is told to redraw before the pager
        // moves to it.
        GalleryPickerFragment.galleryAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
    }
}
