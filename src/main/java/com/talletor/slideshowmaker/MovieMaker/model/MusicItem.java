package com.talletor.slideshowmaker.MovieMaker.model;

/** The music chosen for the slideshow. */
public class MusicItem {
    /**
     * File path of the music, from the media store's "_data" column.
     */
    public String musicPath;
}
