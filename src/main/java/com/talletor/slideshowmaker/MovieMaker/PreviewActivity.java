/*
 * Lets the user pick a frame from a horizontal list and a music track from the system audio
 * picker. It then asks for a file name and starts CreateVideoService while switching to the
 * progress screen. The chosen music goes into the shared MyApplication object rather than the
 * intent; only the name travels in the service intent.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.CreateVideoService;
import com.talletor.slideshowmaker.MovieMaker.model.MusicItem;
import com.talletor.slideshowmaker.MovieMaker.theme.ThemeAdapter;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import java.io.File;

/** Frame and music for the slideshow, then its name and CreateVideoService. */
public class PreviewActivity extends AppCompatActivity {
    /**
     * Read when the activity is constructed. Application.onCreate runs before any activity is
     * created, so the instance is already set.
     */
    public MyApplication application = MyApplication.getInstance();
    Dialog saveDialog;
    EditText fileNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        RecyclerView frameList = (RecyclerView) findViewById(R.id.frame_list);
        frameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        frameList.setAdapter(new ThemeAdapter(this));
        findViewById(R.id.music).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Request code 1 is the only request this screen makes, which is why
                // onActivityResult does not test it.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), 1);
            }
        });

        saveDialog = new Dialog(this);
        saveDialog.setContentView(R.layout.savevideo);
        // Not cancelable, so only the cancel and save buttons close the dialog.
        saveDialog.setCancelable(false);
        fileNameInput = (EditText) saveDialog.findViewById(R.id.savefile);
        ((Button) saveDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                saveDialog.dismiss();
            }
        });
        ((Button) saveDialog.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String name = fileNameInput.getText().toString();
                if (name.equals("")) {
                    Toast.makeText(PreviewActivity.this, "Please Enter Name", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is checked against the Slideshows folder: "trip" is refused when
                // Slideshows/trip.mp4 already exists.
                if (new File(AppFolders.outputFolder, name + ".mp4").exists()) {
                    Toast.makeText(PreviewActivity.this, "File All Ready Exist", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveDialog.dismiss();
                startService(new Intent(PreviewActivity.this, CreateVideoService.class).putExtra("name", name));
                Intent intent = new Intent(PreviewActivity.this, ProgressActivity.class);
                intent.putExtra("service", "CreateVideoService.class");
                // CLEAR_TOP clears any screens above an existing ProgressActivity in the task and
                // brings it forward, instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from", "preview");
                startActivity(intent);
            }
        });
        findViewById(R.id.save_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                saveDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Asks the media store for the _data file path of the picked track; the first row is
            // that single item.
            Cursor cursor = getContentResolver().query(intent.getData(), new String[]{"_data"}, null, null, null);
            cursor.moveToFirst();
            // A new MusicItem replaces any earlier choice, so picking twice keeps the latest
            // track.
            application.selectedMusic = new MusicItem();
            application.selectedMusic.musicPath = cursor.getString(0);
            cursor.close();
        }
    }
}
