/*
 * Queries the media store once for every video's display name and file path, keeping them in two
 * parallel lists sorted by name. The names are shown in a multiple-choice list. On done, the
 * checked positions are mapped back through the path list, so the returned paths follow list
 * order, not the order in which rows were ticked.
 */
package com.talletor.slideshowmaker.MovieMaker.multiple_media_picker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

import java.util.ArrayList;

/**
 * Lists the videos in the media store by name; the ticked ones go back as the "result" list of
 * file paths when the user taps done.
 */
public class Gallery extends AppCompatActivity {
    ArrayList<String> paths = new ArrayList<>();
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        // The caller sets the screen's title through the title extra.
        setTitle(getIntent().getStringExtra("title"));
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_display_name", "_data"}, null, null, "_display_name");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
            paths.add(cursor.getString(1));
        }
        cursor.close();
        listView = (ListView) findViewById(R.id.gallery_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ArrayList<String> result = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Positions line up with the paths list because the adapter shows the names in the
                // same order. Rows that were never touched read as false from the
                // SparseBooleanArray.
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        result.add(paths.get(i));
                    }
                }
                // When nothing is ticked, an empty list is still returned with RESULT_OK.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
                finish();
            }
        });
    }
}
