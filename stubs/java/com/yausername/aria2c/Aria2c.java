// Stand-in for com.yausername.aria2c.Aria2c (the aria2c part of youtubedl-android, not served by any
// registry here): only the calls the app makes. A device's aria2c package unpacks its binary on init;
// here init has nothing to unpack, so the call simply succeeds.
package com.yausername.aria2c;

import android.content.Context;

public class Aria2c {
    private static final Aria2c INSTANCE = new Aria2c();

    public static Aria2c getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
