package com.talletor.slideshowmaker.MovieMaker.multiple_media_picker;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written under its issue.
public class Gallery extends AppCompatActivity {
}
