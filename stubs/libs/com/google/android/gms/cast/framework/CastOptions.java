// Stand-in for the Cast SDK's CastOptions (com.google.android.gms.cast.framework).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;

    public String getReceiverApplicationId() { return receiverApplicationId; }
    public CastMediaOptions getCastMediaOptions() { return castMediaOptions; }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) { options.receiverApplicationId = id; return this; }
        public Builder setCastMediaOptions(CastMediaOptions mediaOptions) { options.castMediaOptions = mediaOptions; return this; }

        public CastOptions build() {
            return options;
        }
    }
}
