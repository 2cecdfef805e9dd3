package com.milero.audiobadle.Models;

public class MediaControl {

    /**
     * What a song query is narrowed by: nothing, an artist, an album or a genre.
     */
    public enum SonLoadFor {
        All, Artis, Album, Gener
    }
}
