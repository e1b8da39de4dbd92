/*
 * Launch screen that gets camera and storage permissions, creates the app folders and loads the
 * FFmpeg binary, then opens AppFirst. On API 23 and above, onCreate either starts InitTask at once
 * or asks for the permissions through the system prompt or a dialog. The answer comes back through
 * onRequestPermissionsResult (code 100) or, after the app settings page, onActivityResult (code
 * 101), and each path starts InitTask only when all three are granted. InitTask does the folder
 * and FFmpeg work on a worker thread and then starts AppFirst. The public static handler carries
 * message 111, which ExitCallback turns into closing the whole task.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ArmArchHelper;
import com.github.hiteshsondhi88.libffmpeg.CpuArch;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadLibraryAsyncTask;
import com.github.hiteshsondhi88.libffmpeg.Log;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

public class MainActivity extends AppCompatActivity {

    /**
     * Public and static so other screens can post to it; each onCreate replaces it with one bound
     * to the newest MainActivity.
     */
    public static Handler handler;
    /**
     * Private "Session" preferences; the one flag used here is keyed by the camera permission name
     * and is set once the permission prompt has run.
     */
    SharedPreferences preferences;
    /**
     * Set only when the settings page is opened from the dialog, so onActivityResult ignores any
     * other return with code 101.
     */
    private boolean permissionSettingsOpened = false;
    /**
     * Order matters: indexes 0 to 2 are read one by one below, and entry 0 doubles as the
     * preferences key.
     */
    String[] requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Empty body, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.preferences = getSharedPreferences("Session", MODE_PRIVATE);
        // Message 111 sent to this handler closes the task; other messages are left unhandled.
        handler = new Handler(new ExitCallback(this));
        // Runtime permissions apply only from API 23, the first level above LOLLIPOP_MR1; older
        // devices go straight to InitTask below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, this.requiredPermissions[0]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, this.requiredPermissions[1]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, this.requiredPermissions[2]) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder;
                // No rationale for any permission covers two cases: never asked, or denied with
                // "don't ask again". The stored flag tells them apart: on a first launch it is
                // false, so the system prompt is shown; once set, the prompt can no longer appear,
                // so the dialog sends the user to the settings page instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[1]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[2])) {
                    if (this.preferences.getBoolean(this.requiredPermissions[0], false)) {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Need Multiple Permissions");
                        builder.setMessage("This app needs Camera and Location permissions.");
                        builder.setPositiveButton("Grant", new OpenSettingsListener());
                        builder.setNegativeButton("Cancel", new DismissListener());
                        builder.show();
                    } else {
                        ActivityCompat.requestPermissions(this, this.requiredPermissions, 100);
                    }
                } else {
                    // Rationale is due for at least one permission, so the dialog explains first
                    // and Grant asks again through the system prompt.
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Need Multiple Permissions");
                    builder.setMessage("This app needs Camera and Location permissions.");
                    builder.setPositiveButton("Grant", new MainActivity.RequestPermissionListener());
                    builder.setNegativeButton("Cancel", new MainActivity.CancelDialogListener());
                    builder.show();
                }
                // Recorded on every run that lacks a permission, whichever branch ran, so later
                // launches know the prompt has been shown before.
                SharedPreferences.Editor edit = this.preferences.edit();
                edit.putBoolean(this.requiredPermissions[0], true);
                edit.commit();
                // InitTask is not started here; it runs from onRequestPermissionsResult, or from
                // onActivityResult after the settings page, once every permission is granted.
                return;
            }
            // API 23 or above with all three permissions already granted.
            new InitTask().execute();
            return;
        }
        new InitTask().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = 0;
        // 100 is the code used by every requestPermissions call in this class.
        if (requestCode == 100) {
            int length = grantResults.length;
            boolean allGranted = false;
            // Stops at the first denied entry; an empty grantResults (a cancelled request) leaves
            // allGranted false and counts as not granted.
            while (index < length) {
                int result = grantResults[index];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                } else {
                    allGranted = true;
                }
                index++;
            }
            // Example: results [GRANTED, DENIED, GRANTED] stop at index 1 with allGranted false;
            // [GRANTED, GRANTED, GRANTED] run through and start InitTask.
            if (allGranted) {
                new InitTask().execute();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[1]) || ActivityCompat.shouldShowRequestPermissionRationale(this, this.requiredPermissions[2])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Need Multiple Permissions");
                builder.setMessage("This app needs Camera and Location permissions.");
                builder.setPositiveButton("Grant", new RetryPermissionListener());
                builder.setNegativeButton("Cancel", new CancelListener());
                builder.show();
            } else {
                Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Back from the settings page: setup runs if every permission was granted there.
        if (requestCode == 101 && this.permissionSettingsOpened && ContextCompat.checkSelfPermission(this, this.requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, this.requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, this.requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED) {
            // Cleared before setup starts so a later result with code 101 cannot start InitTask a
            // second time.
            this.permissionSettingsOpened = false;
            new InitTask().execute();
        }
    }

    // Creates the app folders and loads the FFmpeg binary for the device CPU, then opens AppFirst.
    public final class InitTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objArr) {
            return initialize();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // Runs on the UI thread after initialize returns; it ignores obj and starts AppFirst
            // whether or not FFmpeg loaded, possibly before the load task has finished, since
            // initialize only starts that task.
            MainActivity.this.startActivity(new Intent(MainActivity.this, AppFirst.class));
        }

        private Void initialize() {
            // Each folder is created only when absent; appFolder is made first with mkdir, which
            // does not create missing parents, while the rest use mkdirs.
            if (!AppFolders.appFolder.exists()) {
                AppFolders.appFolder.mkdir();
            }
            if (!AppFolders.imageFolder.exists()) {
                AppFolders.imageFolder.mkdirs();
            }
            if (!AppFolders.videoFolder.exists()) {
                AppFolders.videoFolder.mkdirs();
            }
            if (!AppFolders.tempFolder.exists()) {
                AppFolders.tempFolder.mkdirs();
            }
            if (!AppFolders.musicFolder.exists()) {
                AppFolders.musicFolder.mkdirs();
            }

            if (!AppFolders.tempFolder.exists()) {
                AppFolders.tempFolder.mkdirs();
            }
            if (!AppFolders.frameFolder.exists()) {
                AppFolders.frameFolder.mkdirs();
            }
            if (!AppFolders.outputFolder.exists()) {
                AppFolders.outputFolder.mkdirs();
            }
            try {
                FFmpeg ffmpeg = FFmpeg.getInstance(MainActivity.this);
                FFmpegLoadHandler loadHandler = new FFmpegLoadHandler(MainActivity.this);
                CpuArch cpuArch;
                Log.d("Build.CPU_ABI : " + Build.CPU_ABI);
                // Build.CPU_ABI gives the primary ABI only. x86 and x86_64 map to x86; armeabi-v7a
                // maps to ARMv7 only if the JNI check confirms a v7 core, else NONE; arm64-v8a
                // also maps to ARMv7; anything else is NONE.
                if (Build.CPU_ABI.equals("x86") || Build.CPU_ABI.equals("x86_64")) {
                    cpuArch = CpuArch.x86;
                } else if (Build.CPU_ABI.equals("armeabi-v7a")) {
                    if (ArmArchHelper.isARM_v7_CPU(new ArmArchHelper().cpuArchFromJNI())) {
                        cpuArch = CpuArch.ARMv7;
                    } else {
                        cpuArch = CpuArch.NONE;
                    }
                } else if (Build.CPU_ABI.equals("arm64-v8a")) {
                    // Example: a device reporting arm64-v8a gets cpuAbi "armeabi-v7a" from the
                    // switch below.
                    cpuArch = CpuArch.ARMv7;
                } else {
                    cpuArch = CpuArch.NONE;
                }
                // Turns the chosen CpuArch into the ABI name passed to the load task.
                String cpuAbi = null;
                switch (cpuArch) {
                    case x86:
                        Log.i("Loading FFmpeg for x86 CPU");
                        cpuAbi = "x86";
                        break;
                    case ARMv7:
                        Log.i("Loading FFmpeg for armv7 CPU");
                        cpuAbi = "armeabi-v7a";
                        break;
                    case NONE:
                        // NONE throws, so unsupported devices skip loading; the load handler
                        // reports it and onPostExecute still opens AppFirst.
                        throw new FFmpegNotSupportedException("Device not supported");
                }
                // A CpuArch value the switch does not handle leaves cpuAbi null, which this check
                // turns into the same not-supported path.
                if (TextUtils.isEmpty(cpuAbi)) {
                    throw new FFmpegNotSupportedException("Device not supported");
                }
                // The load task is stored on the shared FFmpeg instance and started; it reports to
                // loadHandler, and initialize does not wait for it.
                ffmpeg.ffmpegLoadLibraryAsyncTask = new FFmpegLoadLibraryAsyncTask(ffmpeg.context, cpuAbi, loadHandler);
                ffmpeg.ffmpegLoadLibraryAsyncTask.execute();
            } catch (FFmpegNotSupportedException e) {
                e.printStackTrace();
                // doInBackground runs on a thread without a Looper, and a Toast needs one, so the
                // failure report is posted to the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        new FFmpegLoadHandler(MainActivity.this).onFailure();
                    }
                });
            }
            // The result is unused; onPostExecute ignores it.
            return null;
        }
    }

    /**
     * Cancel in the dialog from onRequestPermissionsResult: closes it without asking again, so
     * InitTask does not run.
     */
    final class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
        }
    }

    /**
     * Grant in the rationale dialog from onCreate: asks again under code 100, so the answer
     * returns to onRequestPermissionsResult.
     */
    final class RequestPermissionListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            ActivityCompat.requestPermissions(MainActivity.this, MainActivity.this.requiredPermissions, 100);
        }
    }

    /**
     * Grant in the dialog from onRequestPermissionsResult: the same request as
     * RequestPermissionListener, under code 100.
     */
    final class RetryPermissionListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            ActivityCompat.requestPermissions(MainActivity.this, MainActivity.this.requiredPermissions, 100);
        }
    }

    /**
     * Grant in the dialog shown once the prompt can no longer appear: opens this app's system
     * settings page.
     */
    final class OpenSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            // Set before the settings page opens, so onActivityResult accepts the return.
            MainActivity.this.permissionSettingsOpened = true;
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
            // On return, onActivityResult checks the permissions again under code 101.
            MainActivity.this.startActivityForResult(intent, 101);
            Toast.makeText(MainActivity.this.getBaseContext(), "Go to Permissions to Grant  Camera and Location", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel in the settings dialog; nothing else runs and InitTask stays unstarted.
     */
    final class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
        }
    }

    /**
     * Cancel in onCreate's rationale dialog; nothing else runs and InitTask stays unstarted.
     */
    final class CancelDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
        }
    }

    /**
     * MainActivity's handler callback: message 111, which AdScreen sends to leave, closes the app,
     * MainActivity and every screen above it.
     */
    static final class ExitCallback implements Handler.Callback {
        /**
         * The activity whose task message 111 closes.
         */
        private final MainActivity activity;

        ExitCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean handleMessage(Message message) {
            // Returning false for other codes leaves the message to the Handler's own
            // handleMessage.
            if (message.what != 111) {
                return false;
            }
            // finishAndRemoveTask finishes every activity in this task and removes the task from
            // the recents list.
            activity.finishAndRemoveTask();
            return true;
        }
    }

    /** Told by the FFmpeg load task whether the binary could be loaded. */
    static final class FFmpegLoadHandler implements FFmpegLoadBinaryResponseHandler {
        /**
         * Used as the Context for the failure toast.
         */
        private final MainActivity activity;

        FFmpegLoadHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure() {
            // Called by the load task on failure, and directly from InitTask's catch, on the UI
            // thread, when the CPU is not supported.
            Toast.makeText(activity, "FFmpeg is not supported on this device", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() {
            // Success only logs; InitTask starts AppFirst either way.
            Log.d("FFmpeg loaded");
        }
    }
}
