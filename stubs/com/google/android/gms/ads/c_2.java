package com.google.android.gms.ads;

/** Stand-in: the second name AppFirst uses for {@link AdRequest}; its builder is {@code c_2.a}. */
public class c_2 extends AdRequest {
}
