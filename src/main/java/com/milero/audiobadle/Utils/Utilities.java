/*
 * Converts between media positions in milliseconds, timer text and progress values from 0 to 100
 * for a player.
 */
package com.milero.audiobadle.Utils;

public class Utilities {
    public String milliSecondsToTimer(long milliseconds) {
        String hoursText;
        String secondsText;
        // 3725000 gives hours 1, minutes 2, seconds 5 and "1:2:05"; minutes are never zero-padded,
        // and the hour part is dropped when it is zero.
        int hours = (int) (milliseconds / 3600000);
        long rest = milliseconds % 3600000;
        int minutes = ((int) rest) / 60000;
        int seconds = (int) ((rest % 60000) / 1000);
        if (hours > 0) {
            hoursText = hours + ":";
        } else {
            hoursText = "";
        }
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = seconds + "";
        }
        return hoursText + minutes + ":" + secondsText;
    }

    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Both values are truncated to whole seconds first: 30500 of 61000 gives 30/61, so the
        // result is 49.
        double currentSeconds = (int) (currentDuration / 1000);
        double totalSeconds = (int) (totalDuration / 1000);
        return (int) ((currentSeconds / totalSeconds) * 100.0d);
    }

    public int progressToTimer(int progress, int totalDuration) {
        double totalSeconds = totalDuration / 1000;
        return ((int) ((progress / 100.0d) * totalSeconds)) * 1000;
    }
}
