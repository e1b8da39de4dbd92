/*
 * Shows the chosen pictures in a three-column grid where a long-press drag moves a picture to a
 * new place, and a button leads on to the preview screen. Each drag step is handed to the adapter
 * as a swap of two adapter positions. Dragging one cell across several others therefore becomes a
 * chain of neighbouring swaps.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.theme.SelectedAdapter;

/** The chosen pictures in a grid; dragging one reorders MyApplication.selectedImages. */
public class PhotoSelection extends AppCompatActivity {
    RecyclerView recyclerView;
    SelectedAdapter selectedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection);
        recyclerView = (RecyclerView) findViewById(R.id.selected_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        selectedAdapter = new SelectedAdapter(this);
        recyclerView.setAdapter(selectedAdapter);
        // Dragging is allowed in all four directions because neighbours in a grid sit both beside
        // and above. The swipe flags passed below are 0, so onSwiped is never reached.
        int directions = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(directions, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                selectedAdapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Returning true tells ItemTouchHelper the move took place, so it keeps tracking
                // the dragged holder at its new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                startActivity(new Intent(PhotoSelection.this, PreviewActivity.class));
            }
        });
    }
}
