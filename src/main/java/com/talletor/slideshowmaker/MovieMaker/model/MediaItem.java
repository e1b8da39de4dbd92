package com.talletor.slideshowmaker.MovieMaker.model;

/** A picture chosen for the slideshow. */
public class MediaItem {
    /**
     * File path of the picture.
     */
    public String imagePath;
}
