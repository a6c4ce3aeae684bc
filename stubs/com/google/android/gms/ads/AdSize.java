/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): the size of a banner in dp
 * (-1 width: full width, -2 height: chosen from the screen).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
