package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written under its issue.
public class ImagePickerActivity extends AppCompatActivity {
    public static ImagePickerActivity getInstance() {
        return null;
    }

    public boolean isImageSelected(Uri uri) {
        return false;
    }

    public void addImage(Uri uri) {
    }

    public void removeImage(Uri uri) {
    }

    public void openBucket(String name) {
    }
}
