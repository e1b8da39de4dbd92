/*
 * Binds album names and cover pictures to grid cells, with names and paths given as parallel
 * lists. Covers start as an empty array, so cells show only names at first. Covers appear once the
 * loader thread has been started and has finished. It decodes every cover off the main thread,
 * then swaps in the full array and redraws, so binding never sees a partly filled array.
 */
package com.talletor.slideshowmaker.MovieMaker.multiple_media_picker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

import java.util.List;

/** The album grid: each album's cover picture and name. */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.AlbumHolder> {
    List<String> names;
    List<String> paths;
    Context context;
    /**
     * Empty until the loader finishes; its length is then paths.size().
     */
    Bitmap[] covers = new Bitmap[0];

    /** Decodes small covers off the main thread, then shows them. */
    public Thread loader = new Thread(new Runnable() {
        @Override
        public final void run() {
            final Bitmap[] loaded = new Bitmap[paths.size()];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each side, a sixteenth of the pixels: a 4000 by 3000 photo
            // loads as 1000 by 750.
            options.inSampleSize = 4;
            for (int i = 0; i < loaded.length; i++) {
                // decodeFile returns null for a file it cannot decode, which leaves that cell
                // blank.
                loaded[i] = BitmapFactory.decodeFile(paths.get(i), options);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    // Assigned on the main thread, where onBindViewHolder also runs, so the whole
                    // array appears at once.
                    covers = loaded;
                    notifyDataSetChanged();
                }
            });
        }
    });

    public MediaGridAdapter(List<String> names, List<String> paths, Context context) {
        this.names = names;
        this.paths = paths;
        this.context = context;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumHolder(LayoutInflater.from(context).inflate(R.layout.media_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        holder.name.setText(names.get(position));
        // Positions past the cover array, as before loading ends, get no image. Setting null also
        // clears a picture left over in a recycled cell.
        holder.cover.setImageBitmap(position < covers.length ? covers[position] : null);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static final class AlbumHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView name;

        AlbumHolder(View view) {
            super(view);
            this.cover = (ImageView) view.findViewById(R.id.cover_image);
            this.name = (TextView) view.findViewById(R.id.album_name);
        }
    }
}
