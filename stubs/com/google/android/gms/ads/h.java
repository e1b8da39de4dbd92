package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in: the second name AppFirst uses for {@link InterstitialAd}. */
public class h extends InterstitialAd {
    public h(Context context) {
        super(context);
    }
}
