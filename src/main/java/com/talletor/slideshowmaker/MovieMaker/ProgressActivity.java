package com.talletor.slideshowmaker.MovieMaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.moviemaker.slideshowmaker.videoeditorandcutter.R;

/**
 * Shows how far the running job is, as a bar and a number, and goes back to the home screen
 * when the job has saved its file or has failed.
 */
public class ProgressActivity extends AppCompatActivity implements SaveCallback {
    ProgressBar progressBar;
    TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progress_text);
        // The services read this field each time a post runs, so the screen gets the updates from
        // now on.
        MyApplication.getInstance().saveCallback = this;
    }

    @Override
    public void onProgress(float progress) {
        // Clamped, then truncated: 104.7 gives 100, -3 gives 0, and 99.9 gives 99. An infinite
        // value gives 100, and NaN gives 0.
        int percent = (int) Math.min(100, Math.max(0, progress));
        progressBar.setProgress(percent);
        progressText.setText(percent + "%");
    }

    @Override
    public void onSaved(String path) {
        // Cleared before leaving, so later posts do not reach a finished screen.
        MyApplication.getInstance().saveCallback = null;
        Intent intent = new Intent(this, AppFirst.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailed() {
        Toast.makeText(this, "Could not save the file", Toast.LENGTH_LONG).show();
        // The toast shows first, then a failure leaves the same way as a save, with no path.
        onSaved(null);
    }
}
