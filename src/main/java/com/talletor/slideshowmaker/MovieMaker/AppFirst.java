/*
 * Serves as the home screen: six tiles each open a picker or another screen, and onActivityResult
 * routes every picker result by its request code. The audio, merge and reverse tools share one
 * file-name dialog whose Save button gets a new listener for each result, and Save stores paths
 * and durations in MyApplication statics before starting a service and a progress screen. onCreate
 * also asks for permissions and loads an interstitial. When online, it fetches a JSON product list
 * with Volley, filters and uid-sorts it into static lists, and setupAdGrid fills a three-column
 * grid and a top banner from them. Back opens AdScreen when online and an exit prompt otherwise.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.ads.InterstitialAd;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Picker.ImagePickerActivity;
import com.talletor.slideshowmaker.MovieMaker.Services.ReverseVideoSer;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoMerger;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoToMpr;
import com.talletor.slideshowmaker.MovieMaker.model.MediaItem;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;
import com.talletor.slideshowmaker.MovieMaker.eclass.AdConfig;
import com.talletor.slideshowmaker.MovieMaker.eclass.AdScreen;
import com.talletor.slideshowmaker.MovieMaker.eclass.EditorState;
import com.talletor.slideshowmaker.MovieMaker.multiple_media_picker.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callbacks here run on the main thread. The public static lists outlive any one instance, and
 * each successful product fetch clears and refills them.
 */
public class AppFirst extends AppCompatActivity {

    /**
     * Holds the latest picker result, then is replaced by the service intent that a Save tap
     * starts.
     */
    Intent lastIntent;
    ImageView editorIcon;

    /**
     * Reused in onCreate for each tile in turn, so after onCreate it points at the saved-files
     * tile.
     */
    View currentView;
    ProgressDialog progressDialog;
    TextView editorLabel;
    TextView videoAudioLabel;
    TextView videoEditorLabel;

    /**
     * Filled from the picker's "image_uris" extra on request 13 and null until then.
     */
    public static ArrayList<Uri> selectedImageUris;
    MediaItem mediaItem;
    MyApplication app;
    ImageView videoAudioIcon;

    ImageView videoEditorIcon;
    TextView reverseVideoLabel;

    ImageView reverseIcon;
    TextView mergerLabel;

    ImageView mergerIcon;
    TextView saveLabel;
    ImageView saveIcon;
    /**
     * Code 1 is the value onRequestPermissionsResult checks before following up.
     */
    int permissionRequestCode = 1;
    /**
     * Requested together; hasPermissions reports false as soon as any one of the three is missing.
     */
    String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_SMS", "android.permission.CAMERA"};

    EditorState editorState = new EditorState();
    /**
     * One non-cancelable dialog is shared by requests 2, 5 and 7. Each of those results replaces
     * the Save listener, so a tap runs only the action set by the most recent result.
     */
    Dialog saveDialog;

    EditText fileNameInput;
    Button saveButton, cancelButton;

    /**
     * The raw "products" array from the last parsed response; null until a fetch succeeds.
     */
    JSONArray products = null;
    /**
     * Public and static so code outside this instance can post to it; onCreate replaces it each
     * time, binding it to the newest instance.
     */
    public static Handler handler;
    /**
     * Set to true when a non-icon product has uid 100, and never set back to false in this class.
     */
    public static boolean hasSpecialApp = false;
    /**
     * Products with icontype 1 in ascending uid order; setupAdGrid builds the grid and banner from
     * this list.
     */
    public static ArrayList<HashMap<String, String>> iconApps = new ArrayList<>();
    /**
     * The same icon products in server order, before sorting.
     */
    public static ArrayList<HashMap<String, String>> iconAppsRaw = new ArrayList<>();

    public static ArrayList<HashMap<String, String>> otherApps = new ArrayList<>();
    /**
     * An icon's URL is this prefix followed by the product's "name" field.
     */
    public static String imageBaseUrl = "http://ads.example/videoplayerads/image/";
    public static String productsUrl = "http://ads.example/videoplayerads/get_all_products.php";

    public static ArrayList<HashMap<String, String>> otherAppsRaw = new ArrayList<>();
    /**
     * Parallel lists built by setupAdGrid: index i of appTitles, appNames and appUrls all describe
     * iconApps entry i.
     */
    public static ArrayList<String> appTitles = new ArrayList<>();
    public static ArrayList<String> appNames = new ArrayList<>();
    public static ArrayList<String> appUrls = new ArrayList<>();
    ImageLoader imageLoader;

    int currentIndex = 0;
    /**
     * Uids of the kept products, sorted later to set the display order of each group.
     */
    ArrayList<Integer> iconIds = new ArrayList<>();
    ArrayList<Integer> otherAppIds = new ArrayList<>();

    public static DisplayImageOptions imageOptions;

    /**
     * Returns true below API 23, when context or permissions is null, or for an empty list.
     * Otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Queries the MediaStore "_data" column and reads the path from the first row. It returns null
     * when the query yields no rows, and closes the cursor in both cases.
     */
    public final String getPathFromUri(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        }
        cursor.close();
        return path;
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker changes nothing. Each case matches
     * the request code that a tile passed to startActivityForResult in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            lastIntent = intent;
            switch (requestCode) {
                // Request 2 is video to audio. The dialog shows at once, but a Save listener is
                // bound only when the URI string contains "video" and not "image".
                case 2:
                    saveDialog.show();
                    // Final so the Save listener can capture it and resolve the path only when
                    // Save is tapped.
                    final Uri audioVideoUri = intent.getData();
                    if (!audioVideoUri.toString().contains("image")) {
                        if (audioVideoUri.toString().contains("video")) {
                            saveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    // The name is used as typed, with no extension, while the
                                    // merge and reverse cases add ".mp4".
                                    File file = new File(AppFolders.audioFolder, fileNameInput.getText().toString());
                                    // An empty name falls through to the toast. An existing file
                                    // returns with the dialog still open, so the user can type
                                    // another name.
                                    if (!fileNameInput.getText().toString().equals("")) {
                                        if (file.exists()) {
                                            Toast.makeText(AppFirst.this, "File All Ready Exist", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Only the output name goes in the service intent; the
                                        // source path and duration are kept in MyApplication
                                        // statics, so they are set before startService.
                                        MyApplication.setVideoPath(getPathFromUri(audioVideoUri));
                                        // A short-lived MediaPlayer reads the duration in
                                        // milliseconds and is released straight away.
                                        MediaPlayer mp = MediaPlayer.create(AppFirst.this, Uri.parse(MyApplication.getVideoPath()));
                                        MyApplication.setVideoDuration(mp.getDuration());
                                        mp.release();
                                        lastIntent = new Intent(AppFirst.this, VideoToMpr.class);
                                        saveDialog.dismiss();
                                        lastIntent.putExtra("name", fileNameInput.getText().toString());
                                        startService(lastIntent);
                                        // The progress screen learns which service is running from
                                        // the "service" extra; CLEAR_TOP removes any activities
                                        // above an existing instance of it.
                                        Intent intent = new Intent(AppFirst.this, ProgressActivity.class);
                                        intent.putExtra("service", "VideoToMpr.class");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("from", "reversevideo");
                                        startActivity(intent);
                                        // This case also finishes the home screen; the merge and
                                        // reverse cases keep it in the back stack.
                                        finish();
                                        return;
                                    }
                                    Toast.makeText(AppFirst.this, "Please Enter Name", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                // Request 3 uses no dialog: the chosen video's path is stored and the editor opens
                // directly.
                case 3:
                    Uri editVideoUri = intent.getData();
                    if (!editVideoUri.toString().contains("image")) {
                        if (editVideoUri.toString().contains("video")) {
                            MyApplication.setVideoPath(getPathFromUri(editVideoUri));
                            startActivity(new Intent(this, VideoEditorActivity.class));
                            return;
                        }
                        return;
                    }
                    return;
                // Request 5 is merge. The picked paths are read from the captured result intent
                // only when Save is tapped.
                case 5:

                    saveDialog.show();

                    saveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View view) {

                            // The multi-select gallery returns its picks as a string list under
                            // "result".
                            ArrayList<String> videoPaths = intent.getStringArrayListExtra("result");

                            // Fewer than two picks shows a toast and leaves the dialog open for
                            // another try.
                            if (videoPaths.size() < 2) {

                                Toast.makeText(AppFirst.this, "Please Select Minimume Two Video", Toast.LENGTH_LONG).show();

                            } else {
                                // Sums each clip's duration in milliseconds as a float. For
                                // example, clips of 12000 and 8500 ms give 20500, which is later
                                // cast to int.
                                float duration = 0;
                                for (int i = 0; i < videoPaths.size(); i++) {
                                    // Each entry is parsed as a Uri exactly as the gallery
                                    // returned it.
                                    MediaPlayer mp = MediaPlayer.create(AppFirst.this, Uri.parse(videoPaths.get(i)));
                                    duration += mp.getDuration();
                                    mp.release();
                                }
                                // The File is built before the empty-name check; an empty name
                                // gives ".mp4", and the check below rejects it before it is used.
                                File file = new File(AppFolders.mergeFolder, fileNameInput.getText().toString() + ".mp4");
                                if (!fileNameInput.getText().toString().equals("")) {
                                    if (file.exists()) {
                                        Toast.makeText(AppFirst.this, "File All Ready Exist", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    MyApplication.setVideoDuration((int) duration);
                                    // The merge service gets the clip list and total duration
                                    // through MyApplication, not through the intent.
                                    MyApplication.setVideoPaths(videoPaths);
                                    lastIntent = new Intent(AppFirst.this, VideoMerger.class);
                                    saveDialog.dismiss();
                                    lastIntent.putExtra("name", fileNameInput.getText().toString());
                                    startService(lastIntent);
                                    // Launches the progress screen the same way as request 2 but
                                    // without finish(), so this screen stays underneath.
                                    Intent intent = new Intent(AppFirst.this, ProgressActivity.class);
                                    intent.putExtra("service", "VideoMerger.class");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("from", "reversevideo");
                                    startActivity(intent);
                                    return;
                                }
                                Toast.makeText(AppFirst.this, "Please Enter Name", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    });
                    return;
                // Request 7 is reverse. It follows request 2's flow, but the output is written as
                // ".mp4" in the reverse folder and ReverseVideoSer is started.
                case 7:
                    saveDialog.show();
                    final Uri reverseVideoUri = intent.getData();
                    if (!reverseVideoUri.toString().contains("image")) {
                        if (reverseVideoUri.toString().contains("video")) {
                            saveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    File file = new File(AppFolders.reverseFolder, fileNameInput.getText().toString() + ".mp4");
                                    if (!fileNameInput.getText().toString().equals("")) {
                                        if (file.exists()) {
                                            Toast.makeText(AppFirst.this, "File All Ready Exist", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        MyApplication.setVideoPath(getPathFromUri(reverseVideoUri));
                                        MediaPlayer mp = MediaPlayer.create(AppFirst.this, Uri.parse(MyApplication.getVideoPath()));
                                        MyApplication.setVideoDuration(mp.getDuration());
                                        mp.release();
                                        lastIntent = new Intent(AppFirst.this, ReverseVideoSer.class);
                                        saveDialog.dismiss();
                                        lastIntent.putExtra("name", fileNameInput.getText().toString());
                                        startService(lastIntent);
                                        Intent intent = new Intent(AppFirst.this, ProgressActivity.class);
                                        // Here the "service" extra is the Class object, while the
                                        // other cases pass a string name.
                                        intent.putExtra("service", ReverseVideoSer.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("from", "reversevideo");
                                        startActivity(intent);
                                        return;
                                    }
                                    Toast.makeText(AppFirst.this, "Please Enter Name", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                // Request 13 is the photo picker. The shared image list is cleared and refilled
                // with one MediaItem per URI, and then the photo-selection screen opens.
                case 13:
                    selectedImageUris = intent.getParcelableArrayListExtra("image_uris");

                    // Only selectedImages is cleared; selectedUris is not cleared here, so each
                    // pick adds to its earlier entries.
                    MyApplication.selectedImages.clear();

                    for (int i = 0; i < selectedImageUris.size(); i++) {
                        // A new MediaItem is made for each URI, so the field ends up holding the
                        // last one.
                        mediaItem = new MediaItem();
                        mediaItem.imagePath = selectedImageUris.get(i).toString();
                        MyApplication.addMediaItem(mediaItem);
                        MyApplication.selectedUris.add(selectedImageUris.get(i).toString());
                    }
                    startActivity(new Intent(this, PhotoSelection.class));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_app_first);


        // Replacing the static handler on each create binds it to this instance, so finish()
        // closes the screen that is actually live.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                // 111 is AdScreen's leave message: this screen closes with the app.
                if (message.what == 111) {
                    finish();
                }
                return true;
            }
        });

        // The image-loader singleton is set up here, before setupAdGrid or the adapter display any
        // icon.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // The app icon is shown for an empty URI, on failure and while loading; loaded images are
        // cached in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.appiconmain);
        builder.showImageOnFail(R.drawable.appiconmain);
        builder.showImageOnLoading(R.drawable.appiconmain);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        imageOptions = builder.build();


        // Screen size in pixels goes into AdConfig because the grid card and banner sizes below
        // are fractions of the width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AdConfig.screenWidth = displayMetrics.widthPixels;
        AdConfig.screenHeight = displayMetrics.heightPixels;

        AdConfig.loadInterstitial(getResources().getString(R.string.inter_ad), AppFirst.this);

        app = MyApplication.getInstance();
        // Asks for all three permissions at once when any is missing; the answer comes back to
        // onRequestPermissionsResult with code 1.
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }

        // The save dialog is built once here; onActivityResult sets its Save listener for
        // whichever tool was picked.
        saveDialog = new Dialog(this);
        saveDialog.setContentView(R.layout.savevideo);
        // Not cancelable, so it closes only through Cancel or a successful save.
        saveDialog.setCancelable(false);
        fileNameInput = (EditText) saveDialog.findViewById(R.id.savefile);
        saveButton = (Button) saveDialog.findViewById(R.id.save);


        cancelButton = (Button) saveDialog.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                saveDialog.dismiss();
            }
        });


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");


        // Every tile uses the same child ids, imgeditor and txteditor, so lookups are scoped to
        // the tile view to reach its own icon and label.
        currentView = findViewById(R.id.editor);
        editorIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        editorLabel = (TextView) currentView.findViewById(R.id.txteditor);
        editorLabel.setText(getResources().getString(R.string.musicvideomaker));
        this.editorIcon.setImageResource(R.drawable.ic_video);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Below API 23 the picker opens at once. From API 23 it opens only if read storage
                // is granted; otherwise the full permission set is requested again if any is
                // missing, and the tap does nothing more.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    startActivityForResult(new Intent(AppFirst.this, ImagePickerActivity.class), 13);
                } else if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(AppFirst.this, ImagePickerActivity.class), 13);
                } else if (!hasPermissions(AppFirst.this, permissions)) {
                    ActivityCompat.requestPermissions(AppFirst.this, permissions, permissionRequestCode);
                }
            }
        });


        currentView = findViewById(R.id.videoaudio);
        videoAudioIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        videoAudioLabel = (TextView) currentView.findViewById(R.id.txteditor);
        videoAudioLabel.setText(getResources().getString(R.string.videotomp3));
        videoAudioIcon.setImageResource(R.drawable.ic_videoaudio);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A system PICK on external video media; onActivityResult later checks the
                // returned URI for "video".
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
            }
        });


        currentView = findViewById(R.id.videoeditor);
        videoEditorIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        videoEditorLabel = (TextView) currentView.findViewById(R.id.txteditor);
        videoEditorLabel.setText(getResources().getString(R.string.videoeditor));
        videoEditorIcon.setImageResource(R.drawable.ic_edit);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 3);
            }
        });


        currentView = findViewById(R.id.reversevideo);
        reverseIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        reverseVideoLabel = (TextView) currentView.findViewById(R.id.txteditor);
        reverseVideoLabel.setText(getResources().getString(R.string.reversevideo));
        reverseIcon.setImageResource(R.drawable.ic_fast_rewind);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 7);
            }
        });


        currentView = findViewById(R.id.videomerger);
        mergerIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        mergerLabel = (TextView) currentView.findViewById(R.id.txteditor);
        mergerLabel.setText(getResources().getString(R.string.videomerger));
        mergerIcon.setImageResource(R.drawable.ic_videomerger);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The multi-select gallery is titled through the "title" extra and answers with
                // request code 5.
                Intent intent = new Intent(AppFirst.this, Gallery.class);
                intent.putExtra("title", "Select media");
                startActivityForResult(intent, 5);
            }
        });


        currentView = findViewById(R.id.savedfiles);
        saveIcon = (ImageView) currentView.findViewById(R.id.imgeditor);
        saveLabel = (TextView) currentView.findViewById(R.id.txteditor);
        saveLabel.setText(getResources().getString(R.string.savefile));
        saveIcon.setImageResource(R.drawable.ic_save);
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the saved-files screen directly, with no result expected.
                startActivity(new Intent(AppFirst.this, SaveItems.class));
            }
        });

        // The product list loads only when a connected network exists; offline, setupAdGrid never
        // runs.
        if (isNetworkAvailable()) {
            StringRequest stringRequest = new StringRequest(productsUrl, new Response.Listener<String>() {

                @Override
                public final void onResponse(String response) {
                    try {
                        // Expects an object with a "products" array whose items each have uid,
                        // name, url, appname and icontype. A missing key throws JSONException,
                        // which stops the loop and keeps whatever was added so far.
                        JSONObject result = new JSONObject(response);
                        products = result.getJSONArray("products");

                        // All six lists are cleared first, so a repeat fetch does not duplicate
                        // entries.
                        iconAppsRaw.clear();
                        iconIds.clear();

                        otherAppsRaw.clear();
                        otherAppIds.clear();

                        otherApps.clear();
                        iconApps.clear();

                        // The package id is the text after the first "=" up to the next "&"; for
                        // example "...details?id=a.b.c&hl=en" gives "a.b.c".
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);

                            // Skip this app itself and apps that are already installed
                            if (!product.getString("url").contains(getPackageName()) && !isPackageInstalled(product.getString("url").substring(product.getString("url").indexOf("=") + 1).split("&")[0])) {

                                String uid = product.getString("uid");
                                String name = product.getString("name");
                                String url = product.getString("url");
                                String appname = product.getString("appname");
                                String icontype = product.getString("icontype");

                                HashMap<String, String> map = new HashMap<>();
                                map.put("uid", uid);
                                map.put("name", name);
                                map.put("url", url);
                                map.put("appname", appname);
                                map.put("icon", icontype);


                                // An icontype of 1 goes to the icon group and any other number to
                                // the other group. A non-numeric icontype or uid throws
                                // NumberFormatException, which the JSONException handler below
                                // does not catch.
                                if (Integer.parseInt(icontype) == 1) {
                                    iconAppsRaw.add(map);
                                    iconIds.add(Integer.parseInt(uid));
                                } else {
                                    if (Integer.parseInt(uid) == 100) {
                                        hasSpecialApp = true;
                                    }
                                    otherAppsRaw.add(map);
                                    otherAppIds.add(Integer.parseInt(uid));
                                }
                            }
                        }

                        // Orders each group by uid: for each sorted id, every raw entry with that
                        // uid is appended. So uids 7 and 3 come out as 3 then 7, and two products
                        // sharing uid 5 yield four entries.
                        Collections.sort(iconIds);

                        for (int i = 0; i < iconIds.size(); i++) {
                            for (int j = 0; j < iconAppsRaw.size(); j++) {
                                // The boxed Integer is compared with the int from parseInt, so it
                                // is unboxed and compared by value.
                                if (iconIds.get(i) == Integer.parseInt(iconAppsRaw.get(j).get("uid"))) {
                                    iconApps.add(iconAppsRaw.get(j));
                                }
                            }
                        }

                        Collections.sort(otherAppIds);

                        for (int i = 0; i < otherAppIds.size(); i++) {
                            for (int j = 0; j < otherAppsRaw.size(); j++) {
                                if (otherAppIds.get(i) == Integer.parseInt(otherAppsRaw.get(j).get("uid"))) {
                                    otherApps.add(otherAppsRaw.get(j));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after both a successful parse and a JSON failure, on the main thread
                    // where Volley delivers responses.
                    setupAdGrid();
                }
            }, new Response.ErrorListener() {
                // setupAdGrid is never called when the request fails.
                @Override
                public final void onErrorResponse(VolleyError error) {
                }
            });

            // Each onCreate makes a new request queue for this one request.
            Volley.newRequestQueue(this).add(stringRequest);
        }

        // Shows the shared interstitial if it is already loaded. Otherwise a local one is loaded
        // and shown as soon as it finishes loading.
        if (AdConfig.interstitialAd != null && AdConfig.interstitialAd.isLoaded()) {
            AdConfig.interstitialAd.show();
        } else {
            final InterstitialAd interstitialAd;
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.inter_ad));

            interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());

            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialAd.show();
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                }

                @Override
                public final void onAdClosed() {
                    super.onAdClosed();
                }
            });

        }

    }


    /**
     * Binds grid cells from the static appNames and appTitles lists by position. The item count is
     * the size of the list passed in, and setupAdGrid passes appTitles, so the count matches both
     * lists.
     */
    public final class AdGridAdapter extends RecyclerView.Adapter<AdViewHolder> {

        ArrayList<String> titles = new ArrayList<>();
        private Context context;

        @Override
        public final AdViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            // Inflating with a null parent drops the layout's root parameters; the holder then
            // sets the card and icon sizes itself.
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.gridview_item_ads, null);
            AdViewHolder holder = new AdViewHolder(view);
            return holder;
        }

        @Override
        public final void onBindViewHolder(AdViewHolder holder, int position) {

            holder.nameView.setText(appNames.get(position));
            try {

                // Loading is asynchronous, and imageOptions supplies the app icon while loading
                // and on failure.
                ImageLoader.getInstance().displayImage(imageBaseUrl + appTitles.get(position), holder.iconView, imageOptions, new SimpleImageLoadingListener() {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final int getItemCount() {
            return titles.size();
        }

        public AdGridAdapter(Context context, ArrayList<String> titles) {
            this.context = context;
            this.titles = titles;
        }
    }

    /**
     * Sizes each cell from the screen width and opens the product's link when the cell is tapped.
     */
    public final class AdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView;
        TextView nameView;
        CardView cardView;

        public AdViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.iconView = (ImageView) itemView.findViewById(R.id.android_gridview_image_ads);
            this.nameView = (TextView) itemView.findViewById(R.id.appname_gridview_ads);
            this.cardView = (CardView) itemView.findViewById(R.id.card_view_ads_item);
            FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) this.cardView.getLayoutParams();
            // The card is width/3.5 wide and width/3.35 tall, and the icon is a width/6 square. On
            // a 1080-pixel screen that gives 308 by 322 and a 180-pixel icon.
            cardParams.width = (int) (AdConfig.screenWidth / 3.5D);
            cardParams.height = (int) (AdConfig.screenWidth / 3.35D);
            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) this.iconView.getLayoutParams();
            iconParams.width = AdConfig.screenWidth / 6;
            iconParams.height = AdConfig.screenWidth / 6;

        }

        @Override
        public final void onClick(View view) {

            // The adapter position indexes appUrls directly, because appUrls is in the same order
            // as the titles the adapter shows.
            int position = getAdapterPosition();


            String url = appUrls.get(position);
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Opens the link in a new task with no history entry. If no activity matches, it
            // retries with a plain VIEW intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                AppFirst.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppFirst.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        }
    }

    /**
     * Copies appname, name and url from each sorted icon product into the three parallel lists,
     * reveals the grid card and fills the grid. The top banner then shows entry 0.
     */
    final void setupAdGrid() {
        int i = 0;
        appNames.clear();
        appTitles.clear();
        appUrls.clear();

        try {
            for (i = 0; i < iconApps.size(); i++) {
                appNames.add(iconApps.get(i).get("appname"));
                appTitles.add(iconApps.get(i).get("name"));
                appUrls.add(iconApps.get(i).get("url"));
            }

            // The grid card is made visible only here, after a fetch has produced the lists.
            CardView cardView = (CardView) findViewById(R.id.card_view_adsgrid);

            cardView.setVisibility(View.VISIBLE);

            // The grid has three cells per row, filled in ascending uid order.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(AppFirst.this, 3);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyler_grid_ads);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setNestedScrollingEnabled(false);
            // Passes appTitles, so the adapter's item count follows the titles list.
            AdGridAdapter adapter = new AdGridAdapter(AppFirst.this, appTitles);
            recyclerView.setAdapter(adapter);


            // With an empty list, the icon lookup's get(0) is caught locally, and the name lookup
            // then throws to this catch. The banner is left visible, with no name and no click
            // listener.
            try {
                LinearLayout linearLayout;
                CardView topAdCard = (CardView) findViewById(R.id.lineartopAdcard);
                topAdCard.setVisibility(View.VISIBLE);
                ImageView iconView = (ImageView) findViewById(R.id.topadicon);
                linearLayout = (LinearLayout) findViewById(R.id.lineartopAd);
                linearLayout.setVisibility(View.VISIBLE);
                TextView nameView = (TextView) findViewById(R.id.topadname);
                nameView.setVisibility(View.VISIBLE);
                TextView installView = (TextView) findViewById(R.id.topadsinstall);
                installView.setVisibility(View.VISIBLE);
                // The install label pulses through setAlphaAnimation.
                setAlphaAnimation(installView);

                LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                // The banner icon is a width/5 square, and the install label is width/4 wide and
                // width/8 tall; on 1080 pixels that is 216, and 270 by 135.
                iconParams.width = AdConfig.screenWidth / 5;
                iconParams.height = AdConfig.screenWidth / 5;

                LinearLayout.LayoutParams installParams = (LinearLayout.LayoutParams) installView.getLayoutParams();
                installParams.width = AdConfig.screenWidth / 4;
                installParams.height = AdConfig.screenWidth / 8;
                try {

                    ImageLoader.getInstance().displayImage(imageBaseUrl + appTitles.get(0), iconView, imageOptions, new SimpleImageLoadingListener() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nameView.setText(appNames.get(0));

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {


                        // The banner always opens the first sorted product, the same one shown in
                        // grid cell 0.
                        String url = appUrls.get(0);
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        try {
                            AppFirst.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppFirst.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When online, back opens AdScreen instead of closing. Offline, it asks first, and Yes
     * finishes the screen and then kills the whole process.
     */
    @Override
    public void onBackPressed() {

        if (isNetworkAvailable()) {
            Intent intent = new Intent(AppFirst.this, AdScreen.class);
            startActivity(intent);
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setMessage("Do you wan to Exit?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());

                }
            });

            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; false when there is
     * none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Asks PackageManager for the package's info; NameNotFoundException means it is not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fades from 0.6 to full opacity over 300 ms and back, repeating until the view's animation is
     * cleared.
     */
    public void setAlphaAnimation(final View view) {

        AlphaAnimation animation = new AlphaAnimation(0.6f, 1.0f);
        animation.setDuration(300);
        animation.setRepeatCount(AlphaAnimation.INFINITE);
        animation.setRepeatMode(AlphaAnimation.REVERSE);
        view.startAnimation(animation);

    }

    /**
     * The privacy item opens DisplayPData; returning false leaves normal menu-item handling to
     * continue.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.privacy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                AppFirst.this.startActivity(new Intent(AppFirst.this, DisplayPData.class));
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the code-1 request gets a follow-up. When its first entry, write storage, was refused
     * and read storage is also missing, read storage alone is requested with code 5, a code this
     * method does not act on.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5);
        }
    }
}
