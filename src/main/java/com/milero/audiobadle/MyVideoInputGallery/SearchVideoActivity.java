/*
 * Lists the phone's videos whose title contains the typed text and opens one on tap. Every
 * keystroke calls searchVideos, which requeries the media store, refills mIteamList in place and
 * shows the empty view when nothing matched. The adapter, the touch listener and the click handler
 * all read that one list, so a position always indexes what is shown. A tap checks the file's own
 * length before handing the path on.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.milero.audiobadle.R;

import java.util.ArrayList;

/**
 * Searches the phone's videos by title as the user types; a tap opens the player.
 */
public class SearchVideoActivity extends AppCompatActivity {

    /**
     * The order here is the column order searchVideos reads: name 0, path 1, duration 2, size 3.
     */
    private final String[] searchVideoProjection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.SIZE};
    ArrayList<ItemEntryNew> mIteamList = new ArrayList<>();
    VideoAdapter videoAdapter;
    RecyclerView recyclerView;
    View relative_layout_error;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The song list's screen: a toolbar, a search box, a list and an empty view.
        setContentView(R.layout.vidmeganabdle_activity_allsongs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Search Video");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_allSongs);
        relative_layout_error = findViewById(R.id.relative_layout_error);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        videoAdapter = new VideoAdapter(this, mIteamList);
        recyclerView.setAdapter(videoAdapter);
        // Touches go through the gallery's RecyclerTouchListener, which reports taps to
        // ItemClickListener by position.
        recyclerView.addOnItemTouchListener(new VidMeGanaBdle_VideoActivity.RecyclerTouchListener(this, recyclerView, new ItemClickListener()));
        ((EditText) findViewById(R.id.edit_query)).addTextChangedListener(new SearchTextWatcher());
        // An empty text matches every title, so the screen opens with all videos.
        searchVideos("");
    }

    /**
     * Lists the videos whose title contains the text, newest first; an empty text lists them all.
     */
    public void searchVideos(String text) {
        // Cleared before querying, so a null cursor leaves the list empty and the empty view
        // shown.
        mIteamList.clear();
        // The text is passed as a bound argument wrapped in % wildcards, e.g. "cat" becomes
        // "%cat%" and matches any title with cat inside.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, searchVideoProjection,
                MediaStore.Video.Media.TITLE + " LIKE ?", new String[]{"%" + text + "%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoModel videoModel = new VideoModel();
                videoModel.setTitle(cursor.getString(0));
                videoModel.setPath(cursor.getString(1));
                videoModel.setDuration(cursor.getString(2));
                videoModel.setSize(cursor.getString(3));
                // false marks an ordinary video row.
                mIteamList.add(new ItemEntryNew(videoModel, false));
            }
            cursor.close();
        }
        videoAdapter.notifyDataSetChanged();
        relative_layout_error.setVisibility(mIteamList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class ItemClickListener implements VidMeGanaBdle_VideoActivity.ClickListener {

        @Override
        public void onClick(View view, int position) {
            // The gallery's rule: a video must last at least one second.
            String path = mIteamList.get(position).getVideoModel().getPath();
            // Stays 0 when the file can't be read or has no duration tag, which sends the tap to
            // the dialog.
            long duration = 0;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The length is read from the file itself, not from the cursor's duration column.
                retriever.setDataSource(path);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                duration = Long.parseLong(time);
            } catch (Exception e) {
            }
            // E.g. 999 ms shows the dialog, while 1000 ms passes.
            if (duration >= 1000) {
                appCode.selectOnevideo(path, position, SearchVideoActivity.this);
            } else {
                new AlertDialog.Builder(SearchVideoActivity.this).setTitle("Info")
                        .setMessage("Video should be more than 1 second.")
                        .setCancelable(false).setPositiveButton("Ok", null).show();
            }
        }

        @Override
        public void onLongClick(View view, int position) {
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, so each keystroke queries the media store again on the main
            // thread.
            searchVideos(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
