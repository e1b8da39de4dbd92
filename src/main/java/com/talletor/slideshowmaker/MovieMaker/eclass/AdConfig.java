/*
 * Holds static state shared by the ad screens and keeps one interstitial ad loading.
 * loadInterstitial puts a new interstitial in interstitialAd and starts its request, and its
 * listener calls loadInterstitial again when a load fails or an ad is closed. AdScreen.onCreate
 * writes screenWidth and screenHeight, and its grid cells read them.
 */
package com.talletor.slideshowmaker.MovieMaker.eclass;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

public final class AdConfig {
	public static int screenWidth = 0, screenHeight = 0;
	public static com.google.android.gms.ads.InterstitialAd interstitialAd = null;
	public static int adAttempts = 0;
	public static Uri adUri = null;
	public static boolean adShowing = false;
	
	public static void loadInterstitial(final String adUnit, final Context context) {
		interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
		interstitialAd.setAdUnitId(adUnit);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		
		interstitialAd.setAdListener(new AdListener() {
	        @Override
	        public final void onAdLoaded() {
	            super.onAdLoaded();
	        }
	        
	        @Override
	        public final void onAdFailedToLoad(int code) {
	            super.onAdFailedToLoad(code);
	            // Reloads use the inter_ad string resource, not the adUnit argument, so every
	            // reload after the first call uses that unit.
	            loadInterstitial(context.getResources().getString(R.string.inter_ad), context);
	        }
	        
	        @Override
	        public final void onAdClosed() {
	            super.onAdClosed();
	            loadInterstitial(context.getResources().getString(R.string.inter_ad), context);
	        }
	    });
	}
}
