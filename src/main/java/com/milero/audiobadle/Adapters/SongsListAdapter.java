/*
 * Shows a searchable list of songs in which one row at a time can be opened to pick a stretch of
 * its song, and any song can be previewed aloud. Each row is rebound from shared state:
 * selectedPath for the open row, playingPath with mediaPlayer for the loaded preview, and
 * mediaSeeks, the range kept per path so a reopened row shows its last drag. Tapping a row or a
 * preview button changes that state and rebinds every row with notifyDataSetChanged. The filter
 * swaps the shown list while allSongs keeps the full one.
 */
package com.milero.audiobadle.Adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milero.audiobadle.Activity.VidMeGanaBdle_AudioActivity;
import com.milero.audiobadle.Models.SongDetail;
import com.milero.audiobadle.R;
import com.milero.audiobadle.Utils.Utilities;
import com.milero.audiobadle.rangeseekbar.MediaSeek;
import com.milero.audiobadle.rangeseekbar.WindowedSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists songs with a preview button. Tapping a row makes it the chosen one, which shows a range
 * bar over the song and a Select button that hands the stretch to VidMeGanaBdle_AudioActivity.
 */
public class SongsListAdapter extends RecyclerView.Adapter<SongsListAdapter.SongViewHolder> implements Filterable {
    // Read by the activity, which pauses, stops and releases it.
    public MediaPlayer mediaPlayer;
    private Context context;
    /**
     * The full source list; songs starts as this same list and is replaced by each filter result,
     * so filtering never loses songs.
     */
    private ArrayList<SongDetail> allSongs;
    private ArrayList<SongDetail> songs;
    // One range per song, keyed by path.
    private HashMap<String, MediaSeek> mediaSeeks = new HashMap<>();
    /**
     * Only the row whose path equals this shows its range; null means no row is open.
     */
    private String selectedPath = null;
    /**
     * Path of the song loaded in mediaPlayer, set only after it started and cleared together with
     * the player in stopPreview.
     */
    private String playingPath = null;
    private int seekBarWidth;
    private Utilities utilities = new Utilities();

    public class SongViewHolder extends RecyclerView.ViewHolder {
        TextView title, artist, duration, from, to;
        Button play, select;
        LinearLayout range;
        WindowedSeekBar seekBar;

        public SongViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_song_title);
            artist = (TextView) view.findViewById(R.id.tv_song_artist);
            duration = (TextView) view.findViewById(R.id.tv_song_duration);
            play = (Button) view.findViewById(R.id.btn_play_song);
            range = (LinearLayout) view.findViewById(R.id.layout_song_range);
            seekBar = (WindowedSeekBar) view.findViewById(R.id.windowedseekbar_song);
            from = (TextView) view.findViewById(R.id.tv_song_from);
            to = (TextView) view.findViewById(R.id.tv_song_to);
            select = (Button) view.findViewById(R.id.btn_select_song);
        }
    }

    public SongsListAdapter(Context context, ArrayList<SongDetail> list) {
        this.context = context;
        this.allSongs = list;
        this.songs = list;
        // The bar is the screen width less 32 dp (the row's padding and a margin).
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // E.g. 1080 px wide at density 3 gives 1080 - 96 = 984 px.
        seekBarWidth = displayMetrics.widthPixels - (int) (32 * displayMetrics.density);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vidmeganabdle_row_song, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, int position) {
        final SongDetail song = songs.get(position);
        final String path = song.getPath();
        // Text that isn't a whole number of ms gives 0, so the row shows 0 and its range spans 0
        // to 0.
        final long durationMs = parseDuration(song.getDuration());

        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        holder.duration.setText(utilities.milliSecondsToTimer(durationMs));

        // The pause icon needs both: this row's song is the loaded one and it is actually playing,
        // so a paused or finished song shows play.
        boolean playing = path != null && path.equals(playingPath) && isPlaying();
        holder.play.setBackgroundResource(playing ? R.drawable.pause : R.drawable.play);
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePreview(path);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPath = path;
                // Every row is rebound, so the previously open one collapses.
                notifyDataSetChanged();
            }
        });

        if (path == null || !path.equals(selectedPath)) {
            holder.range.setVisibility(View.GONE);
            // Views are recycled; dropping the listener keeps a reused bar from writing drags into
            // the range of the song it showed before.
            holder.seekBar.setSeekBarChangeListener(null);
            return;
        }

        final MediaSeek mediaSeek = getMediaSeek(path, durationMs);
        holder.range.setVisibility(View.VISIBLE);
        // Width first, then the layout width taken from it, then temp() to turn the stored
        // percents into pixels for that width before the thumbs are placed.
        holder.seekBar.setViewWidth(seekBarWidth);
        holder.seekBar.getLayoutParams().width = holder.seekBar.getWidth1();
        holder.seekBar.temp();
        // Left before right, since each thumb is clamped against the other; the stored values come
        // from earlier drags or the 0 and 100 defaults.
        holder.seekBar.setLeftThumb(mediaSeek.seekgetLv());
        holder.seekBar.setRightThumb(mediaSeek.seekgetRv());
        holder.from.setText(utilities.milliSecondsToTimer((long) mediaSeek.getLv()));
        holder.to.setText(utilities.milliSecondsToTimer((long) mediaSeek.getRv()));

        // Every touch action keeps the values, so the last drag is what Select sends.
        holder.seekBar.setSeekBarChangeListener(new WindowedSeekBar.SeekBarChangeListener() {
            @Override
            public void SeekBarValueChanged(int leftThumb, int leftThumbIndex, int rightThumb, int rightThumbIndex,
                                            int thumbSelection, int touchAction) {
                mediaSeek.seeksetLv(leftThumb);
                mediaSeek.seeksetRv(rightThumb);
                // Percent to ms in long arithmetic: a 200000 ms song with the left thumb at 25
                // gives 200000 * 25 / 100 = 50000.
                mediaSeek.setLv(durationMs * leftThumb / 100);
                mediaSeek.setRv(durationMs * rightThumb / 100);
                holder.from.setText(utilities.milliSecondsToTimer((long) mediaSeek.getLv()));
                holder.to.setText(utilities.milliSecondsToTimer((long) mediaSeek.getRv()));
            }

            @Override
            public void SeekBarStop(int seekbarId) {
            }
        });

        holder.select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Times go as whole milliseconds, e.g. "1000"; CutSongForPreview parses them.
                String from = String.valueOf((long) mediaSeek.getLv());
                String to = String.valueOf((long) mediaSeek.getRv());
                // Only when hosted by that activity does Select hand anything on; elsewhere the
                // tap does nothing.
                if (context instanceof VidMeGanaBdle_AudioActivity)
                    ((VidMeGanaBdle_AudioActivity) context).setSelectedURI(song.getTitle(), path, "single", from, to);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The filtered list, so positions index songs, not allSongs.
        return songs.size();
    }

    /**
     * The song's range, made on first use as the whole song: thumbs 0 and 100, values 0 and its
     * duration in ms.
     */
    private MediaSeek getMediaSeek(String path, long durationMs) {
        MediaSeek mediaSeek = mediaSeeks.get(path);
        if (mediaSeek == null) {
            mediaSeek = new MediaSeek(path, 0, 100, 0, durationMs);
            mediaSeeks.put(path, mediaSeek);
        }
        return mediaSeek;
    }

    private long parseDuration(String duration) {
        try {
            // Null or non-numeric text throws and lands in the catch.
            return Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean isPlaying() {
        try {
            // A player whose isPlaying throws reads as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pauses or resumes the song already loaded; another song stops and releases the old player
     * first, so only one plays at a time.
     */
    private void togglePreview(String path) {
        try {
            // Same song as loaded: pause or resume without reloading, keeping its position.
            if (mediaPlayer != null && path != null && path.equals(playingPath)) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();
                else
                    mediaPlayer.start();
            } else {
                // Any other song releases the old player before the new one is made, so two never
                // play together.
                stopPreview();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                // prepare() is synchronous and blocks the calling thread until the file is ready
                // or it throws.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Rebinds so the finished song's button turns back to play.
                        notifyDataSetChanged();
                    }
                });
                mediaPlayer.start();
                // Set only after start, so a failure above leaves playingPath null through
                // stopPreview.
                playingPath = path;
            }
        } catch (Exception e) {
            // A file the player can't open leaves no preview running.
            stopPreview();
        }
        // Runs on success and failure alike, so the icons match the player's new state.
        notifyDataSetChanged();
    }

    private void stopPreview() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }
        // Cleared even if stop or release threw, so the next toggle starts a fresh player.
        mediaPlayer = null;
        playingPath = null;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs off the main thread and publishResults on it, so songs is only
        // replaced on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Title or artist containing the text, ignoring case; empty text gives all songs.
                ArrayList<SongDetail> result = new ArrayList<>();
                // Lowercased once here; contains lowercases each field with the same locale before
                // matching.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                if (query.length() == 0) {
                    result.addAll(allSongs);
                } else {
                    for (SongDetail song : allSongs) {
                        if (contains(song.getTitle(), query) || contains(song.getArtist(), query))
                            result.add(song);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter then shows the new list, while allSongs stays untouched for the next
                // query.
                songs = (ArrayList<SongDetail>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String text, String query) {
        // A null title or artist never matches.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
