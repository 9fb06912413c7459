// Stand-in for the AppLovin SDK's AppLovinAdService (com.applovin.sdk). There is no ad network, so
// a load stays pending for ever: the listener is never called.
package com.applovin.sdk;

public class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
    }
}
