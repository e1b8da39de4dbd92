package com.talletor.slideshowmaker.MovieMaker;

/**
 * Told by the services how far a job is and where its file was saved, or that it failed;
 * callbacks come on the main thread.
 */
public interface SaveCallback {
    /**
     * In percent. The value can fall outside 0 to 100.
     */
    void onProgress(float progress);

    void onSaved(String path);

    void onFailed();
}
