/*
 * Lets the user pick a frame overlay from a fixed grid of drawables, with a checkbox on the
 * current choice. Each bind checks the row whose drawable id equals the stored choice. The
 * constructor finds that row's index so the first click knows which old row to redraw. A click
 * stores the new id, then redraws the previous row and the clicked row.
 */
package com.talletor.slideshowmaker.MovieMaker.theme;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.MyApplication;
import com.talletor.slideshowmaker.MovieMaker.PreviewActivity;

/**
 * Shows a fixed list of frame drawables. The chosen frame lives in
 * previewActivity.application.frameResId, so it outlives this adapter.
 */
public final class ThemeAdapter extends RecyclerView.Adapter {
    PreviewActivity previewActivity;
    private MyApplication application;
    private LayoutInflater inflater;
    /**
     * Last clicked row, used to redraw its old checkbox. It starts at the row of the frame that
     * frameResId already holds.
     */
    int selectedPosition = 0;

    // -1 stands for "no frame"
    private int[] frameResIds = {-1,
            R.drawable.frame2,
            R.drawable.frame3,
            R.drawable.frame4,
            R.drawable.frame5,
            R.drawable.frame6,
            R.drawable.frame7,
            R.drawable.frame8,
            R.drawable.frame9,
            R.drawable.frame10,
            R.drawable.frame11,
            R.drawable.frame14,
            R.drawable.frame16,
            R.drawable.frame17,
            R.drawable.frame18,
            R.drawable.frame21,
            R.drawable.frame22,
            R.drawable.frame24,
            R.drawable.frame25,
            R.drawable.frame28
    };

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(inflater.inflate(R.layout.movie_theme_items, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
        // position indexes frameResIds directly; getItemCount keeps it within the array.
        final int frameResId = frameResIds[position];
        // FIT_XY stretches the frame to fill the whole thumbnail.
        themeViewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        if (frameResId != -1) {
            themeViewHolder.thumbnail.setImageResource(frameResIds[position]);
        } else {
            // Row 0 has no drawable, so it shows a transparent color.
            themeViewHolder.thumbnail.setImageResource(android.R.color.transparent);
        }
        // The check compares resource ids, not positions. With frameResId at -1, the first row
        // is checked.
        themeViewHolder.checkBox.setChecked(frameResId == previewActivity.application.frameResId);
        themeViewHolder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The new id is stored before the redraws, so both rows are rebound against it:
                // with row 4 checked, clicking row 7 rebinds row 4 unchecked and then row 7
                // checked.
                previewActivity.application.frameResId = frameResId;
                notifyItemChanged(selectedPosition);
                // This is the position captured at bind; the list never changes, so it stays
                // valid.
                selectedPosition = position;
                notifyItemChanged(position);
            }
        });
    }

    public ThemeAdapter(PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
        this.application = MyApplication.getInstance();
        this.inflater = LayoutInflater.from(previewActivity);
        // Without a match selectedPosition stays 0; a stored frame5 id, for example, gives index
        // 4.
        for (int i = 0; i < frameResIds.length; i++) {
            if (frameResIds[i] == previewActivity.application.frameResId) {
                this.selectedPosition = i;
            }
        }
    }

    @Override
    public final int getItemCount() {
        return frameResIds.length;
    }

    /**
     * Holds the view lookups for one row; clickableView, not the checkbox, gets the click
     * listener.
     */
    public final class ThemeViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        private ImageView thumbnail;
        private View clickableView;

        public ThemeViewHolder(View view) {
            super(view);
            this.checkBox = (CheckBox) view.findViewById(R.id.cbSelect1);
            this.thumbnail = (ImageView) view.findViewById(R.id.ivThumb1);
            this.clickableView = view.findViewById(R.id.clickableView1);
        }
    }
}
