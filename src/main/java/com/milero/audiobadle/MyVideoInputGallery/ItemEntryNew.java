package com.milero.audiobadle.MyVideoInputGallery;

/**
 * A list entry: a video and a flag the adapters check (false for an ordinary video row).
 */
public class ItemEntryNew {

    private final VideoModel videoModel;
    private final boolean flag;

    public ItemEntryNew(VideoModel videoModel, boolean flag) {
        this.videoModel = videoModel;
        this.flag = flag;
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public boolean getFlag() {
        return flag;
    }
}
