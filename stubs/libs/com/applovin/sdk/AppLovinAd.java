// Stand-in for the AppLovin SDK's AppLovinAd (com.applovin.sdk): a loaded ad. No ad network
// here, so none is ever loaded.
package com.applovin.sdk;

public interface AppLovinAd {
}
