// Stand-in for the AppLovin SDK's AppLovinAdSize (com.applovin.sdk): ad sizes in dp, SPAN (-1)
// meaning the full width or height.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final int SPAN = -1;
    public static final AppLovinAdSize BANNER = new AppLovinAdSize(SPAN, 50);
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize(SPAN, SPAN);

    private final int width, height;

    private AppLovinAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
