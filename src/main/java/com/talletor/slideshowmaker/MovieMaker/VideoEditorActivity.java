/*
 * Plays the video in MyApplication and lets the user set a trim range with two seek bars counting
 * milliseconds, one for the start and one for the end. Each bar change redraws the range text, and
 * releasing a bar seeks the player to that point. Saving asks for a name and checks it against the
 * trim folder. It then starts VideoEdit with the name and both bar positions before opening the
 * progress screen.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;
import com.talletor.slideshowmaker.MovieMaker.Services.VideoEdit;
import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import java.io.File;

/**
 * Trims the video picked on the home screen: the user chooses start and end in milliseconds,
 * names the result, and VideoEdit cuts it into the trim folder.
 */
public class VideoEditorActivity extends AppCompatActivity {
    VideoView videoView;
    SeekBar startBar;
    SeekBar endBar;
    TextView rangeText;
    Dialog saveDialog;
    EditText fileNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        // A MediaPlayer is built here to read the length in milliseconds; the same value sets the
        // bars' range below.
        int duration = MediaPlayer.create(this, Uri.parse(MyApplication.getVideoPath())).getDuration();
        // VideoEdit divides its progress by this length.
        MyApplication.setVideoDuration(duration);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoPath(MyApplication.getVideoPath());
        videoView.start();
        rangeText = (TextView) findViewById(R.id.trim_range);
        startBar = (SeekBar) findViewById(R.id.trim_start);
        endBar = (SeekBar) findViewById(R.id.trim_end);
        // Both bars span 0 to the full length, so their positions are times in milliseconds.
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The end bar starts at the last millisecond, so an untouched range covers the whole
        // video.
        endBar.setProgress(duration);
        // One listener serves both bars: any change redraws the shown range, and the released bar
        // decides where playback jumps.
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to whichever bar was let go, so the user sees the frame at that start or
                // end point.
                videoView.seekTo(seekBar.getProgress());
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);
        showRange();

        saveDialog = new Dialog(this);
        saveDialog.setContentView(R.layout.savevideo);
        saveDialog.setCancelable(false);
        fileNameInput = (EditText) saveDialog.findViewById(R.id.savefile);
        ((Button) saveDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDialog.dismiss();
            }
        });
        ((Button) saveDialog.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        findViewById(R.id.trim_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDialog.show();
            }
        });
    }

    void showRange() {
        // Milliseconds are cut to whole seconds before formatting: 125400 ms shows as 02:05.
        rangeText.setText(MyApplication.formatDuration(startBar.getProgress() / 1000) + " - " + MyApplication.formatDuration(endBar.getProgress() / 1000));
    }

    void save() {
        String name = fileNameInput.getText().toString();
        if (name.equals("")) {
            Toast.makeText(this, "Please Enter Name", Toast.LENGTH_SHORT).show();
            return;
        }
        // The trim folder is the Videos folder, so the name is refused when any file there is
        // already called name.mp4.
        if (new File(AppFolders.trimFolder, name + ".mp4").exists()) {
            Toast.makeText(this, "File All Ready Exist", Toast.LENGTH_SHORT).show();
            return;
        }
        saveDialog.dismiss();
        Intent service = new Intent(this, VideoEdit.class);
        service.putExtra("name", name);
        // Start and end are sent as millisecond ints, the bars' own units.
        service.putExtra("start", startBar.getProgress());
        service.putExtra("end", endBar.getProgress());
        startService(service);
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("service", "VideoEdit.class");
        // CLEAR_TOP clears screens above an existing ProgressActivity in the task rather than
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", "videoeditor");
        startActivity(intent);
    }
}
