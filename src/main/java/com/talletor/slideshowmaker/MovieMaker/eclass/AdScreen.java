/*
 * Shows a full-screen exit prompt with a grid of promoted apps, and may show the shared
 * interstitial when it opens. onCreate sets up the image loader and its display options, stores
 * the screen size in AdConfig, wires the yes and no buttons, and fills a three-column grid from
 * AppFirst's parallel lists. appTitles gives the item count and image path, appNames the label,
 * and appUrls the link opened on click. Yes, or two back presses within two seconds, sends message
 * 111 to whichever handler is set; no only finishes.
 */
package com.talletor.slideshowmaker.MovieMaker.eclass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.AppFirst;
import com.talletor.slideshowmaker.MovieMaker.MainActivity;

import java.util.ArrayList;
import java.util.Random;

public class AdScreen extends Activity implements View.OnClickListener {
	private int columnCount = 3;
	TextView yesButton, noButton;
	/**
	 * The first back press sets this, and a task posted for two seconds later clears it; a second
	 * press while it is true exits.
	 */
	boolean exitPending = false;
	ImageLoader imageLoader;
	String categoryKey = "category";
	String categoryIdKey = "categoryid";
    /**
     * Static so AdAdapter's binds can reach the options built in onCreate; each onCreate rebuilds
     * them.
     */
    public static DisplayImageOptions displayOptions;
    int adLimit = 30;
	
	@Override
    public void onBackPressed() {
		if(exitPending)
		{
			exitToMainScreen();
        super.onBackPressed();  
		}
        else
        {
        	exitPending = true;
        	Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        	// Created on the UI thread, so the reset also runs on that thread after 2000 ms.
        	Handler h = new Handler();
        	h.postDelayed( new Runnable(){
        		@Override
				public void run() {
        			exitPending = false;
				}			
        	}, 2000);
        }
    }
	
	private void exitToMainScreen()
	{
		// Each non-null handler gets its own Message object; if neither handler is set, nothing is
		// sent and this method does not finish the activity.
		if(MainActivity.handler != null)
		{
			Message message = new Message();
	        message.what = 111;
	        MainActivity.handler.sendMessage(message);
		    finish();
		}
        if(AppFirst.handler != null)
        {
        	Message message = new Message();
	        message.what = 111;
	        AppFirst.handler.sendMessage(message);
		    finish();
        }
	}
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		DisplayImageOptions.Builder builder =new DisplayImageOptions.Builder();
	    // The app icon is shown while an image loads, when its URI is empty and when loading
	    // fails.
	    builder.showImageForEmptyUri(R.drawable.appiconmain);
	    builder.showImageOnFail(R.drawable.appiconmain);
	    builder.showImageOnLoading(R.drawable.appiconmain);
	    builder.cacheInMemory(true);
	    builder.cacheOnDisk(true);	    
	    AdScreen.displayOptions =builder.build();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.adscreen);
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Stored before the adapter is created, because AdViewHolder sizes each cell from
        // AdConfig.screenWidth.
        AdConfig.screenWidth = metrics.widthPixels;
        AdConfig.screenHeight = metrics.heightPixels;
        yesButton = (TextView) this.findViewById(R.id.yes);
        noButton = (TextView) this.findViewById(R.id.no);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        // Any failure while building the grid is printed and swallowed, so the yes and no buttons
        // still work without the grid.
        try
        {
        	GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnCount);
            final RecyclerView recyclerGrid = (RecyclerView) this.findViewById(R.id.recyler_grid_ads);
            recyclerGrid.setHasFixedSize(true);
            recyclerGrid.setLayoutManager(gridLayoutManager);
            AdAdapter gridAdapter = new AdAdapter(this, AppFirst.appTitles);
            recyclerGrid.setAdapter(gridAdapter);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        Random random = new Random();
	    int low = 0;
	    int high = 2;
	    // nextInt(2) gives 0 or 1, so about half of the openings try the interstitial, and it is
	    // shown only if an ad has finished loading.
	    int result = random.nextInt(high-low) + low;
	    if (result == 1) {
	        if ( AdConfig.interstitialAd!=null && AdConfig.interstitialAd.isLoaded()) {
	             AdConfig.interstitialAd.show();
	        }
	    }
    }
	
	@Override
	public void onClick(View v) {
		if (v == yesButton) {
			exitToMainScreen();
		}
		if (v == noButton) {
			finish();
		}
	}
	
	/**
	 * One grid cell; the whole item view takes the click and opens the promoted app's link.
	 */
	public final class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {	
        CardView cardView;
        TextView appName;
        ImageView adImage;
        public AdViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            adImage = (ImageView) itemView.findViewById(R.id.android_gridview_image_ads);
            appName = (TextView) itemView.findViewById(R.id.appname_gridview_ads);
            cardView=(CardView) itemView.findViewById(R.id.card_view_ads_item);
            FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)cardView.getLayoutParams();
            // Cells scale with screen width; at 1080 px the card is 308 by 322 px and the icon is
            // 180 by 180 px.
            layoutParams.width=(int)(AdConfig.screenWidth/3.5);
            layoutParams.height=(int)(AdConfig.screenWidth/3.35);
            LinearLayout.LayoutParams imLayoutParams=(LinearLayout.LayoutParams) adImage.getLayoutParams();
            imLayoutParams.width=(int)(AdConfig.screenWidth/6);
            imLayoutParams.height=(int)(AdConfig.screenWidth/6);
        }
        @Override
        public final void onClick(View v) {
            // The adapter position indexes AppFirst.appUrls, which has to line up with appTitles
            // and appNames.
            int currentIndex = getAdapterPosition();
        	String url = AppFirst.appUrls.get(currentIndex);
        	Uri uri = Uri.parse(url);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	// NO_HISTORY keeps the viewer out of the back stack, and NEW_DOCUMENT with
        	// MULTIPLE_TASK opens it in a task of its own.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY 
                  | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                  | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	try 
        	{
        		startActivity(intent);
        	} 
        	catch (ActivityNotFoundException e)
        	{
        		// If nothing handles the flagged intent, the same URI is tried once more without
        		// flags; a failure here is not caught.
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	}
        }
    }
	
	/**
	 * items only supplies the count; the binds read the AppFirst lists directly by position.
	 */
	public final class AdAdapter extends RecyclerView.Adapter {
		private Context context;
        ArrayList<String> items = new ArrayList<String>();
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gridview_item_ads, null);
            AdViewHolder holder = new AdViewHolder(v);
            return holder;
        }
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AdViewHolder customViewHolder = (AdViewHolder) holder;
            customViewHolder.appName.setText(AppFirst.appNames.get(position));
            try{
            	// The image URL is imageBaseUrl followed by the app's title; any exception from
            	// the loader is only printed.
            	ImageLoader.getInstance().displayImage(AppFirst.imageBaseUrl+AppFirst.appTitles.get(position), customViewHolder.adImage , AdScreen.displayOptions , null);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }

        public AdAdapter(Context context , ArrayList<String> items) 
        {
            this.context = context;
            this.items = items;
        }

		@Override
		public final int getItemCount() {
			return items.size();
		}
    }
}
