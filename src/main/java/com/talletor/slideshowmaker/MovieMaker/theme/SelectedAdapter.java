/*
 * Lists the images the user has picked, reading the shared MyApplication.selectedImages list
 * directly, with Glide thumbnails and a remove button. The adapter keeps no copy: the item count,
 * binds, removals and swaps all read or change that shared list. Any change made to the list
 * elsewhere therefore needs a notify call on this adapter. A removal refreshes the whole list, and
 * swapItems exchanges two entries to reorder them.
 */
package com.talletor.slideshowmaker.MovieMaker.theme;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.MyApplication;
import com.talletor.slideshowmaker.MovieMaker.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;

public final class SelectedAdapter extends RecyclerView.Adapter {
    MyApplication application;
    Context context;
    LayoutInflater inflater;
    final int spanCount = 1;
    final int startPosition = 0;
    RequestManager requestManager;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.grid_selected_item, parent, false);
        SelectedViewHolder selectedViewHolder = new SelectedViewHolder(view);
        view.setVisibility(View.VISIBLE);
        return selectedViewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectedViewHolder selectedViewHolder = (SelectedViewHolder) holder;
        selectedViewHolder.itemLayout.setVisibility(View.VISIBLE);
        // getItem returns an empty MediaItem when the position is past the end of the list.
        final MediaItem item = getItem(position);
        this.requestManager.load(item.imagePath).into(selectedViewHolder.thumbnail);
        // Removal is offered only while more than two images are selected: with three, one can be
        // removed, and the refresh that follows hides every button at two.
        if (MyApplication.selectedImages.size() <= 2) {
            selectedViewHolder.removeButton.setVisibility(View.GONE);
        } else {
            selectedViewHolder.removeButton.setVisibility(View.VISIBLE);
        }
        selectedViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                                                               public final void onClick(View v) {
                                                                   // ArrayList.remove(Object) drops the first element
                                                                   // equal to this item, and the full refresh then
                                                                   // rebinds every row so positions and button
                                                                   // visibility match the shorter list.
                                                                   MyApplication.selectedImages.remove(item);
                                                                   SelectedAdapter.this.notifyDataSetChanged();
                                                               }
                                                           }
        );
    }

    public SelectedAdapter(Context context) {
        this.application = MyApplication.getInstance();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = Glide.with(context);
    }

    @Override
    public final int getItemCount() {
        return MyApplication.selectedImages.size();
    }

    /**
     * Static and reads the shared list; for a position at or past the size, such as 5 on a list of
     * 5, it returns a new MediaItem instead of throwing.
     */
    public static MediaItem getItem(int position) {
        ArrayList<MediaItem> images = MyApplication.selectedImages;
        return images.size() <= position ? new MediaItem() : images.get(position);
    }

    /**
     * Swaps the two entries in the shared list; it is synchronized on the adapter, so two swaps
     * made through it do not interleave.
     */
    public final synchronized void swapItems(int src, int dest){
        Collections.swap(MyApplication.selectedImages, src, dest);
        // tell the adapter's observers that the item moved
        notifyItemMoved(src, dest);
    }

    /**
     * Holds the views of one row, found once each time a row is inflated.
     */
    final class SelectedViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        ImageView removeButton;
        ImageView thumbnail;
        View itemLayout;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            this.itemLayout = itemView;
            this.thumbnail = (ImageView) itemView.findViewById(R.id.ivThumb);
            this.removeButton = (ImageView) itemView.findViewById(R.id.ivRemove);
            this.numberText = (TextView) itemView.findViewById(R.id.textNumber);
        }
    }
}
