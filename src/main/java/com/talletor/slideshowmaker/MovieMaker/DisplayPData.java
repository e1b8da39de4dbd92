/*
 * Screen that only shows the activity_display_pdata layout after the base activity setup, with no
 * state or logic of its own.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

public class DisplayPData extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_pdata);
    }
}
