/*
 * Holds one song's media-store fields in public fields; four of them also have getters, which
 * SongsListAdapter reads for text, filtering and playback. The constructor only copies its
 * arguments, in declaration order.
 */
package com.milero.audiobadle.Models;

/**
 * One song as read from the media store; duration stays text as the cursor gives it (milliseconds).
 */
public class SongDetail {

    public boolean flag;
    public int id;
    public int album_id;
    public String artist;
    public String title;
    /**
     * Used as the key for a song's range and preview, so two entries with one path share both.
     */
    public String path;
    public String display_name;
    public String duration;
    public String artist2;

    public SongDetail(boolean flag, int id, int album_id, String artist, String title, String path,
                      String display_name, String duration, String artist2) {
        this.flag = flag;
        this.id = id;
        this.album_id = album_id;
        this.artist = artist;
        this.title = title;
        this.path = path;
        this.display_name = display_name;
        this.duration = duration;
        this.artist2 = artist2;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }
}
