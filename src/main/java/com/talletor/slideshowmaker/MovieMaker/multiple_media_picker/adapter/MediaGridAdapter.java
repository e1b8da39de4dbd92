package com.talletor.slideshowmaker.MovieMaker.multiple_media_picker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

// SKELETON: to be written under its issue.
public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Thread loader = new Thread();

    public MediaGridAdapter(List<String> names, List<String> paths, Context context) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
