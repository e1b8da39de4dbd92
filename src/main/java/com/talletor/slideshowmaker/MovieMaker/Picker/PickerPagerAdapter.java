package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.content.Context;
import android.support.v4.b.k;
import android.support.v4.b.p;
import android.support.v4.b.t;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

public final class PickerPagerAdapter extends t {
    String[] tabTitles;

    public PickerPagerAdapter(Context context, p fragmentManager) {
        super(fragmentManager);
        this.tabTitles = context.getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public final k a(int i) {
        switch (i) {
            case 0:
                k photoGalleryFragment = new PhotoGalleryFragment();
                // Attaches the activity singleton, so ImagePickerActivity.getInstance() must
                // already be set when the pager asks for this page.
                PhotoGalleryFragment.attach(ImagePickerActivity.getInstance());
                return photoGalleryFragment;
            case 1:
                return new MultiMediaFragment();
            default:
                return null;
        }
    }

    @Override
    public final int b() {
        return this.tabTitles.length;
    }

    @Override
    public final CharSequence b(int i) {
        return this.tabTitles[i];
    }
}
