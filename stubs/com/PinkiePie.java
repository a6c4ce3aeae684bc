/*
 * Stand-in for the marker class com.PinkiePie that some joined screens call where the ads SDK would
 * load or show an ad (PinkiePie.DianePie()). No ad is ever served, so the call only logs that.
 */
package com;

import android.util.Log;

public final class PinkiePie {

    private PinkiePie() {
    }

    public static void DianePie() {
        Log.i("PinkiePie", "ad call: no ad is served");
    }
}
