package com.talletor.slideshowmaker.MovieMaker;

import android.os.Handler;
import android.os.Message;

/**
 * MainActivity's handler callback: message 111, which AdScreen sends to leave, closes the app,
 * MainActivity and every screen above it.
 */
final class ExitCallback implements Handler.Callback {
    private final MainActivity activity;

    ExitCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 111) {
            return false;
        }
        activity.finishAndRemoveTask();
        return true;
    }
}
