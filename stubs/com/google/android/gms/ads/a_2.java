package com.google.android.gms.ads;

/** Stand-in: the second name AppFirst uses for {@link AdListener}. */
public abstract class a_2 extends AdListener {
}
