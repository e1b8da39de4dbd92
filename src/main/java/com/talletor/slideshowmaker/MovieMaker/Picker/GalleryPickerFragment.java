/*
 * Shows the images of the shared album list in a grid and lets the user toggle each one's
 * selection on the hosting picker activity. onCreateView takes its list from
 * MultiMediaFragment.albumUris and wraps it in a GalleryAdapter. Each tap asks the activity
 * whether the URI is selected, removes or adds it, and then redraws the grid. Each cell's holder
 * remembers the URI it last loaded, so Glide reloads only when a recycled cell moves to another
 * image, while the selection marker is redrawn on every bind. The activity and adapter sit in
 * static fields shared by every instance.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Picker.view.CustomSquareFrameLayout;

import java.util.List;

public final class GalleryPickerFragment extends Fragment {
    /**
     * Set first by attach from PickerPagerAdapter, then overwritten in onCreateView with the
     * activity that hosts the view.
     */
    public static ImagePickerActivity activity;
    /**
     * Static and replaced each time a view is created, so the click listener always works on the
     * most recently built adapter.
     */
    public static GalleryAdapter galleryAdapter;
    /**
     * Must be assigned before the GalleryAdapter is constructed, because that constructor hands
     * this field to ArrayAdapter.
     */
    List images;

    /**
     * Stores the activity before the fragment has a view, so the static field is set even before
     * onCreateView runs.
     */
    public static void attach(ImagePickerActivity pickerActivity) {
        activity = pickerActivity;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.picker_fragment_gallery, viewGroup, false);
        GridView gridView = (GridView) rootView.findViewById(R.id.gallery_grid);
        activity = (ImagePickerActivity) getActivity();
        this.images = MultiMediaFragment.albumUris;
        galleryAdapter = new GalleryAdapter(getActivity());
        gridView.setAdapter(galleryAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Uri item = galleryAdapter.getItem(position);
                // Tapping an image toggles its selection
                if (activity.isImageSelected(item)) {
                    activity.removeImage(item);
                } else {
                    activity.addImage(item);
                }
                // Rebinds every visible cell so the tapped cell's selection overlay matches the
                // activity's new state.
                galleryAdapter.notifyDataSetChanged();
            }
        });
        return rootView;
    }

    public final class GalleryAdapter extends ArrayAdapter<Uri> {
        /**
         * Kept for Glide, which loads the thumbnails against this context.
         */
        Context context;

        public GalleryAdapter(Context context) {
            // The adapter wraps the same list object as MultiMediaFragment.albumUris, so
            // clearing or filling that list changes what this grid shows.
            super(context, 0, GalleryPickerFragment.this.images);
            this.context = context;
        }

        /**
         * Binds a cell in two steps: it draws the selection marker from the activity's current
         * state, then loads the thumbnail only if the cell's URI changed.
         */
        @Override
        public final View getView(int position, View view, ViewGroup viewGroup) {
            ThumbnailHolder thumbnailHolder;
            // Only new cells are inflated and get a holder; recycled cells reuse the holder stored
            // in their tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.picker_grid_item_gallery_thumbnail, null);
                thumbnailHolder = new ThumbnailHolder(view);
                view.setTag(thumbnailHolder);
            } else {
                thumbnailHolder = (ThumbnailHolder) view.getTag();
            }
            Uri item = getItem(position);
            boolean selected = activity.isImageSelected(item);
            // View.setForeground exists only from API 23 (M), so on older devices no selection
            // marker is drawn.
            if ((thumbnailHolder.root instanceof FrameLayout) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable drawable;
                if (selected) {
                    drawable = ResourcesCompat.getDrawable(GalleryPickerFragment.this.getResources(), R.drawable.gallery_photo_selected, null);
                } else {
                    // A null foreground clears a marker left over from the image a recycled cell
                    // showed before.
                    drawable = null;
                }
                thumbnailHolder.root.setForeground(drawable);
            }
            // Only reload the thumbnail when the recycled view showed another image
            if (thumbnailHolder.uri == null || !thumbnailHolder.uri.equals(item)) {
                Glide.with(this.context).load(item.toString()).centerCrop().into(thumbnailHolder.thumbnail);
                thumbnailHolder.uri = item;
            }
            return view;
        }
    }

    /**
     * Caches a cell's views and the URI it currently shows, stored in the view's tag.
     */
    final class ThumbnailHolder {
        /**
         * Null until the first load, which forces a load the first time a cell is bound.
         */
        Uri uri;
        CustomSquareFrameLayout root;
        ImageView thumbnail;

        public ThumbnailHolder(View view) {
            this.root = (CustomSquareFrameLayout) view.findViewById(R.id.root);
            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail_image);
        }
    }
}
