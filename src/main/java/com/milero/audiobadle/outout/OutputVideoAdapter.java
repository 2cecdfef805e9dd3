/*
 * Shows output-folder videos in a RecyclerView, one media_item_list row per entry, filled with the
 * file title, a formatted duration and a thumbnail that Glide decodes from the local path. The
 * view type comes from each entry's flag, and onBindViewHolder fills only type 1 rows.
 * Construction also stores the screen height and width and, when the list already holds four or
 * more entries, sets AD_INDEX to a random value from setIndexNew.
 */
package com.milero.audiobadle.outout;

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
import com.milero.audiobadle.MyVideoInputGallery.ItemEntryNew;
import com.milero.audiobadle.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OutputVideoAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<ItemEntryNew> mItemEntryList;
    public int AD_INDEX = 2;
    private int AD_TYPE = 2;
    private int POST_TYPE = 1;
    private Context context;
    int showAdNumber=0;
    int height,width;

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
    /**
     * Keeps the caller's list by reference, so entries the activity adds later show after
     * notifyDataSetChanged; the context must be an Activity because of the cast below.
     */
    public OutputVideoAdapter(Context context, ArrayList<ItemEntryNew> itemEntryList) {
        this.mItemEntryList = itemEntryList;
        this.context = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        // The size is checked only at construction; later changes to the list never revisit
        // AD_INDEX.
        if(mItemEntryList.size()>=4) {
            AD_INDEX=3;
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


        // A true flag gives type 2 and any other entry type 1, matching the case label used when
        // binding.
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
                // A duration that is null or not a whole number makes parseLong throw, which
                // leaves the duration text blank.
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
        // Example: 59000 ms gives "0:59", 600000 gives "10:00", and 3600000 gives hh 1, mm 0, ss 0
        // and "1:00:00".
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
            // Draws 1 to 3 until the draw is no larger than the list size; with four or more
            // entries the first draw always passes.
            int next = new Random().nextInt(3) + 1;
            index = next;
            if (list.size() >= next) {
                return index;
            }
        }
    }


}
