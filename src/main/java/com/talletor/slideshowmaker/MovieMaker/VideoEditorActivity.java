package com.talletor.slideshowmaker.MovieMaker;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written under its issue.
public class VideoEditorActivity extends AppCompatActivity {
}
