/*
 * Gathers every plain file from the app's output folders into one list, sorts it by modification
 * time, and shows just the names. The names list is built from the sorted file list in the same
 * order, so a tapped row's position indexes the matching File directly. That file is then shared
 * as a content Uri with a read grant, with its MIME type guessed from the extension.
 */
package com.talletor.slideshowmaker.MovieMaker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talletor.slideshowmaker.MovieMaker.utils.AppFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Lists the files the jobs saved, newest first; tapping one hands it to the system's viewer
 * through the FileProvider.
 */
public class SaveItems extends AppCompatActivity {
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        // Several of these names are the same folder, so each folder is listed once.
        File[] folders = {AppFolders.outputFolder, AppFolders.audioFolder, AppFolders.trimFolder, AppFolders.reverseFolder, AppFolders.mergeFolder};
        for (File folder : new LinkedHashSet<>(Arrays.asList(folders))) {
            // listFiles gives null when a folder is missing or unreadable, and such a folder is
            // skipped. Subfolders are left out by the isFile test.
            File[] list = folder.listFiles();
            if (list != null) {
                for (File file : list) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a gives newest first: a file changed at 2000 ms sorts ahead
                // of one changed at 1000 ms.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                Uri uri = FileProvider.getUriForFile(SaveItems.this, getPackageName() + ".fileprovider", file);
                // Takes the text after the last dot, such as mp4 for trip.mp4. A name with no dot
                // yields the whole name, because lastIndexOf gives -1 and the substring then
                // starts at 0.
                String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                // Grants the receiving app read access to this one content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
    }
}
