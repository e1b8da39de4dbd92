/*
 * Supplies the picker's tab pages and titles, with the titles read from the tab_titles string
 * array. Position 0 creates a GalleryPickerFragment and attaches the activity instance to it.
 * Position 1 creates a MultiMediaFragment, and any other position returns null. getCount follows
 * the array's length, so only the first two titles have a page.
 */
package com.talletor.slideshowmaker.MovieMaker.Picker;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

public final class PickerPagerAdapter extends FragmentPagerAdapter {
    String[] tabTitles;

    public PickerPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.tabTitles = context.getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public final Fragment getItem(int position) {
        switch (position) {
            case 0:
                Fragment photoGalleryFragment = new GalleryPickerFragment();
                // Sets the static activity field that the gallery fragment shares across
                // instances.
                GalleryPickerFragment.attach(ImagePickerActivity.getInstance());
                return photoGalleryFragment;
            case 1:
                return new MultiMediaFragment();
            default:
                return null;
        }
    }

    @Override
    public final int getCount() {
        return this.tabTitles.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return this.tabTitles[position];
    }
}
