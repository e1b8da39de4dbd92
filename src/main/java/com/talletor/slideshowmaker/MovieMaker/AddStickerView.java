/*
 * Screen that only shows the activity_add_sticker_view layout after the base activity setup, with
 * no state or logic of its own.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

public class AddStickerView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sticker_view);
    }
}
