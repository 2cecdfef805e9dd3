// Stand-in for the Heli interstitial ad library's dialog (the library is not available here). No ad
// ever loads, so there is nothing to show and the dismiss listener is never called.
package com.example.heliinteradlib;

import android.content.Context;

public class HeliAdDialog {

    public interface HeliAdDismissListener {

        void onInterDismiss(String dismissMsgInter);
    }

    private HeliAdDismissListener listener;

    public HeliAdDialog(Context context) {
    }

    public void setHeliAdDismissListener(HeliAdDismissListener listener) {
        this.listener = listener;
    }

    public void showHeliInter() {
    }
}
