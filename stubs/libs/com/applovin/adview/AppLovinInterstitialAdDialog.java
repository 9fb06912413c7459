// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog (com.applovin.adview). No ad is ever
// loaded, so nothing is ready or on screen; an ad handed to showAndRender is shown and closed at
// once (adDisplayed, then adHidden).
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
            displayListener.adHidden(ad);
        }
    }

    /** Shows the loaded ad, if any: there never is one. */
    public void show() {
    }

    public boolean isAdReadyToDisplay() {
        return false;
    }

    public boolean isShowing() {
        return false;
    }
}
