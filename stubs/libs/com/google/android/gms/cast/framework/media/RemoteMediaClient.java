// Stand-in for the Cast SDK's RemoteMediaClient (com.google.android.gms.cast.framework.media): the
// media loaded on the stand-in device.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Listener> listeners = new ArrayList<>();
    private MediaInfo mediaInfo;

    public interface Listener {
        void onStatusUpdated();
        void onMetadataUpdated();
        void onQueueStatusUpdated();
        void onPreloadStatusUpdated();
        void onSendingRemoteMediaRequest();
        void onAdBreakStatusUpdated();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Loads the media on the device and tells the listeners, before returning. */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.mediaInfo = mediaInfo;
        // A listener may remove itself while it is told.
        for (Listener l : new ArrayList<>(listeners)) l.onMetadataUpdated();
        for (Listener l : new ArrayList<>(listeners)) l.onStatusUpdated();
    }
}
