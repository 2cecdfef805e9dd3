/*
 * Binds gallery video entries to a RecyclerView, inflating one row layout per item and filling it
 * with the title, a formatted duration and a thumbnail that Glide loads from the video's file
 * path. Each entry's flag decides its view type, and onBindViewHolder fills only unflagged entries
 * (type 1). The constructor also records the screen size and, for lists of four or more entries,
 * draws a random ad index through setIndexNew.
 */
package com.milero.audiobadle.MyVideoInputGallery;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.milero.audiobadle.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<ItemEntryNew> mItemEntryList;
    /**
     * Starts at 2 and is replaced in the constructor only when the list has at least four entries,
     * so it always holds 1, 2 or 3.
     */
    public int AD_INDEX = 2;
    private int AD_TYPE = 2;
    private int POST_TYPE = 1;
    private Context context;
    int showAdNumber = 0;
    int height, width;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, time;
        public ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            thumbnail = (ImageView) view.findViewById(R.id.image);
            time = (TextView) view.findViewById(R.id.duration);
        }
    }

    public VideoAdapter(Context context, ArrayList<ItemEntryNew> itemEntryList) {
        this.mItemEntryList = itemEntryList;
        this.context = context;
        // The context must be an Activity, because it is cast to one to reach the window manager
        // for the display metrics.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        if (mItemEntryList.size() >= 4) {
            AD_INDEX = 3;
            AD_INDEX = setIndexNew(itemEntryList);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.media_item_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        ItemEntryNew object = mItemEntryList.get(position);
        // Flagged entries report view type 2 and all others type 1, and onBindViewHolder switches
        // on these numbers.
        if (object.getFlag()) {
            return AD_TYPE;
        } else {
            return POST_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                final MyViewHolder myViewHolder = (MyViewHolder) holder;

                myViewHolder.title.setText(mItemEntryList.get(position)
                        .getVideoModel().getTitle());
                // Duration is stored as a string of milliseconds; a null or non-numeric value
                // makes parseLong throw, and the row then shows an empty duration.
                try {
                    myViewHolder.time.setText(getTime(Long.parseLong(mItemEntryList.get(position)
                            .getVideoModel().getDuration())));
                } catch (Exception e) {
                    myViewHolder.time.setText("");
                }

                Glide.with(context).load("file://" + mItemEntryList.get(position)
                            .getVideoModel().getPath()).error(R.drawable.gallery).placeholder(R.drawable.gallery).override(270, 180)
                            .crossFade().centerCrop().dontAnimate().skipMemoryCache(false).into(myViewHolder.thumbnail);

                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItemEntryList.size();
    }

    public String getTime(long duration) {
        // Truncates to whole seconds, then splits the total: 75000 gives 0, 1, 15 and "01:15";
        // 45000 gives "0:45"; 3725000 gives 1, 2, 5 and "1:02:05".
        int dur = (int) (duration / 1000);
        int hh = dur / 3600;
        int mm = (dur / 60) - (hh * 60);
        int ss = dur - (hh * 3600) - mm * 60;
        if (hh == 0 && mm != 0)
            return String.format("%02d:%02d", mm, ss);
        else if (mm == 0 && hh == 0)
            return String.format("%d:%02d", mm, ss);
        else
            return String.format("%d:%02d:%02d", hh, mm, ss);
    }

    public int setIndexNew(List<ItemEntryNew> list) {
        int index = 1;
        while (true) {
            // Picks 1, 2 or 3 and returns it once the list holds at least that many entries; from
            // the constructor the list has four or more, so the first pick is returned.
            int next = new Random().nextInt(3) + 1;
            index = next;
            if (list.size() >= next) {
                return index;
            }
        }
    }
}
