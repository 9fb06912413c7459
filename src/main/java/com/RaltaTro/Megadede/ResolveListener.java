package com.RaltaTro.Megadede;

import com.RaltaTro.Megadede.Elementos.Video;

import java.util.HashMap;

/**
 * Results of VideoMan and LinkResolver tasks. Failures arrive as numeric codes through onError.
 */
public interface ResolveListener {
    void onLinksFound(String url, HashMap<String, String> headers);
    void onLoadingStarted();
    void onLinkResolved(String url);
    void onError(int errorCode);
    void onVideoSelected(Video newVideo);
    /**
     * Receives the page token that comes with a next link (VideoMan.getNextLink), used to mark the
     * episode seen.
     */
    void setToken(String token);
}
