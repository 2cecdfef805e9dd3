// Stand-in for the Heli interstitial ad library's loader (the library is not available here). No ad
// ever loads: HeliLoadAd reports an error to the listener, if one was set, right away.
package com.example.heliinteradlib;

import android.content.Context;

import java.util.ArrayList;

public class HeliInitAd {

    public interface HeliInterAdListener {

        void onInterAdReady(String adMsgInter);

        void onInterAdError(String errMsgInter);

        void onInterAdLoaded(ArrayList<InterItems> mList);
    }

    private HeliInterAdListener listener;

    public HeliInitAd(Context context) {
    }

    public void setHeliInterAdListener(HeliInterAdListener listener) {
        this.listener = listener;
    }

    public void HeliLoadAd(Context context, String packageName) {
        if (listener != null) {
            listener.onInterAdError("No ad available");
        }
    }
}
