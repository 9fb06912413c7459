package com.RaltaTro.Megadede;

import com.RaltaTro.Megadede.Elementos.Video;

/**
 * Results of VideoMan tasks. Failures arrive as numeric codes through onError.
 */
public interface VideoProcessingCallback {
    void onVideoUrlObrained(String url, String referer);
    void onVideoExists();
    void onServerUrlObtained(String url);
    void onError(int errorCode);
    void onNextVideo(Video newVideo);
    void updateToken(String token);
}
