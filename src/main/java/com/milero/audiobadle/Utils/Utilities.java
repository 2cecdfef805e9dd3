package com.milero.audiobadle.Utils;

public class Utilities {
    /**
     * Minutes are not zero-padded and hours appear only from one hour up: 65000 gives "1:05",
     * 3725000 gives "1:2:05".
     */
    public String milliSecondsToTimer(long j) {
        String str;
        String str2;
        int i = (int) (j / 3600000);
        long j2 = j % 3600000;
        int i2 = ((int) j2) / 60000;
        int i3 = (int) ((j2 % 60000) / 1000);
        if (i > 0) {
            str = i + ":";
        } else {
            str = "";
        }
        if (i3 < 10) {
            str2 = "0" + i3;
        } else {
            str2 = i3 + "";
        }
        return str + i2 + ":" + str2;
    }

    /**
     * Both values are cut to whole seconds first: 30500 of 61000 gives 30/61, so 49. A total under
     * 1000 ms becomes 0 seconds.
     */
    public int getProgressPercentage(long j, long j2) {
        Double valueOf = Double.valueOf(0.0d);
        double intValue = (double) ((int) (j / 1000));
        double intValue2 = (double) ((int) (j2 / 1000));
        Double.isNaN(intValue);
        Double.isNaN(intValue2);
        return Double.valueOf((intValue / intValue2) * 100.0d).intValue();
    }

    /**
     * Percent of the total's whole seconds, rounded down and returned in ms: 50 of 61000 gives 30
     * s, so 30000.
     */
    public int progressToTimer(int i, int i2) {
        double d = (double) (i2 / 1000);
        double d2 = (double) i;
        Double.isNaN(d2);
        Double.isNaN(d);
        return ((int) ((d2 / 100.0d) * d)) * 1000;
    }
}
