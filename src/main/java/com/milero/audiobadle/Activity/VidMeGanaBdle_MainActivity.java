/*
 * Lists the phone's video folders and opens either a chosen folder's videos or the output folder.
 * Storage access is asked for in onCreate when missing, and getBuckets fills the shared bucketList
 * either from the permission result or from onResume, which reloads it on each return while access
 * is granted. Taps read the name straight from bucketList, so its order is the row order.
 */
package com.milero.audiobadle.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milero.audiobadle.MyVideoInputGallery.VidMeGanaBdle_VideoActivity;
import com.milero.audiobadle.R;
import com.milero.audiobadle.outout.VdAddMs_OutputActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The launcher: lists the phone's video folders, each opening its videos, and "My Studio", the
 * folder where every job writes its output.
 */
public class VidMeGanaBdle_MainActivity extends AppCompatActivity {

    private static final int STORAGE_PERMISSION = 101;
    /**
     * Both must be granted for hasStoragePermission to pass, and this same array is what onCreate
     * requests.
     */
    private final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The adapter's own backing list: getBuckets changes it in place rather than replacing it, so
     * the adapter keeps seeing it.
     */
    public ArrayList<String> bucketList = new ArrayList<>();
    private ArrayAdapter<String> bucketAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vidmeganabdle_activity_main);
        ListView listFolders = (ListView) findViewById(R.id.list_folders);
        bucketAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bucketList);
        listFolders.setAdapter(bucketAdapter);
        listFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VidMeGanaBdle_MainActivity.this, VidMeGanaBdle_VideoActivity.class);
                // The row position indexes bucketList directly, which matches the adapter because
                // both share the one list.
                intent.putExtra("vidmeganabdle_bucketName", bucketList.get(position));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_my_studio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VidMeGanaBdle_MainActivity.this, VdAddMs_OutputActivity.class);
                // Unlike the folder rows, the name goes under "bucketName", not
                // "vidmeganabdle_bucketName".
                intent.putExtra("bucketName", "MileRoBadle");
                startActivity(intent);
            }
        });
        // Without access nothing is queried here; the list stays empty until the result callback
        // or a later onResume finds both permissions granted.
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, storagePermissions, STORAGE_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Again on every return, so a folder that a job has just made shows.
        if (hasStoragePermission()) {
            getBuckets();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checked again rather than read from grantResults, so granting only one of the two loads
        // nothing.
        if (requestCode == STORAGE_PERMISSION && hasStoragePermission()) {
            getBuckets();
        }
    }

    private boolean hasStoragePermission() {
        for (String permission : storagePermissions) {
            // The first missing permission ends the check with false.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The distinct folder names of the phone's videos, in alphabetical order.
     */
    public void getBuckets() {
        // A set drops the repeats, since the cursor gives one row per video, and keeps the sorted
        // order; e.g. rows Camera, Camera, Movies give two entries.
        LinkedHashSet<String> buckets = new LinkedHashSet<>();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.BUCKET_DISPLAY_NAME}, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                buckets.add(cursor.getString(0));
            }
            cursor.close();
        }
        // Cleared and refilled in place, then announced, so the ListView redraws from the new
        // contents.
        bucketList.clear();
        bucketList.addAll(buckets);
        bucketAdapter.notifyDataSetChanged();
    }
}
