/*
 * Builds the album list for the picker and shows it in a three-column grid. onCreate queries
 * MediaStore images ordered by date added and walks them from newest to oldest. For each bucket
 * name it keeps one existing file path, which fills two parallel lists where index i of
 * bucketNames matches index i of filePaths. onCreateView gives those lists to a MediaGridAdapter,
 * starts its loader, and routes single taps through GridTouchListener to the activity's openBucket
 * with the tapped bucket's name. Android runs onCreate before onCreateView, so the lists are
 * filled before the adapter receives them.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.multiple_media_picker.adapter.MediaGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MultiMediaFragment extends Fragment {
    private static RecyclerView recyclerView;
    public static List<Boolean> selectedFlags = new ArrayList();
    /**
     * Static and shared with GalleryPickerFragment, whose adapter wraps this same list object.
     */
    public static List<Uri> albumUris = new ArrayList();
    public RelativeLayout galleryLayout;
    private MediaGridAdapter mediaAdapter;
    /**
     * Index 0 is read as the bucket name and index 1 as the file path in onCreate.
     */
    private final String[] bucketProjection = new String[]{"bucket_display_name", "_data"};
    final String[] pathProjection = new String[]{"_display_name", "_data"};

    /**
     * Package-private so the tap listener can read it; a grid position is used directly as an
     * index into it.
     */
    List<String> bucketNames = new ArrayList();
    private List<String> filePaths = new ArrayList();

    /**
     * Turns single taps on grid cells into adapter positions without consuming the touch stream.
     */
    public static final class GridTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ItemClickListener listener;

        public GridTouchListener(Context context, final RecyclerView recyclerView, ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
            // Only onSingleTapUp returns true, so the detector reports true on the up event of a
            // single tap and not on scrolls.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        @Override
        public final void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public final boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // A touch that lands between cells gives null and is ignored.
            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (child != null && this.listener != null) {
                if (this.gestureDetector.onTouchEvent(motionEvent)) {
                    this.listener.onItemSelected(recyclerView.getChildAdapterPosition(child));
                }
            }
            // Returning false never intercepts, so the RecyclerView keeps handling scrolls itself.
            return false;
        }
    }

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.filePaths.clear();
        // Clearing the shared album list also empties any GalleryAdapter built on it.
        albumUris.clear();
        this.bucketNames.clear();
        // Sorted by date_added ascending, which is why the walk below starts at the last row to
        // reach the newest image first.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.bucketProjection, null, null, "date_added");
        List names = new ArrayList(cursor.getCount());
        List paths = new ArrayList(cursor.getCount());
        HashSet seenBuckets = new HashSet();
        // Walk from the newest image and keep the first existing file of each bucket
        if (cursor.moveToLast()) {
            do {
                // If the thread is interrupted, the method returns early and the fields stay empty
                // from the clears above.
                if (Thread.interrupted()) {
                    return;
                }
                String bucketName = cursor.getString(cursor.getColumnIndex(this.bucketProjection[0]));
                String filePath = cursor.getString(cursor.getColumnIndex(this.bucketProjection[1]));
                // A missing file does not mark its bucket as seen, so an older file that exists
                // can still stand for that bucket.
                if (new File(filePath).exists() && !seenBuckets.contains(bucketName)) {
                    names.add(bucketName);
                    paths.add(filePath);
                    seenBuckets.add(bucketName);
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        // The results are gathered in local lists and copied into the fields only after the whole
        // cursor has been read.
        this.bucketNames.clear();
        this.filePaths.clear();
        this.bucketNames.addAll(names);
        this.filePaths.addAll(paths);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_one, viewGroup, false);
        this.galleryLayout = (RelativeLayout) rootView.findViewById(R.id.gallery);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        this.mediaAdapter = new MediaGridAdapter(this.bucketNames, this.filePaths, getActivity());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(this.mediaAdapter);
        // The position is used as an index into bucketNames, which lines up because the adapter
        // was built on that same list.
        recyclerView.addOnItemTouchListener(new GridTouchListener(getActivity(), recyclerView, new ItemClickListener() {
            @Override
            public final void onItemSelected(int position) {
                ((ImagePickerActivity) getActivity()).openBucket(bucketNames.get(position));
            }
        }));
        // The loader is started only after the adapter is attached to the grid.
        this.mediaAdapter.loader.start();
        return rootView;
    }
}
