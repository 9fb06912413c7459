/*
 * Resolves queued videos one at a time. The first enqueued video is resolved at once and later
 * ones wait. Each onLinksFound callback stores the URL and headers on the current video, passes it
 * to PlaybackLauncher.playLocal, then starts resolving the next. One shared instance keeps the
 * context of its first caller; onLinksFound is its only listener callback that does anything.
 */
package com.RaltaTro.Megadede;

import android.content.Context;

import com.RaltaTro.Megadede.Elementos.Video;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoQueue implements ResolveListener {
    private static VideoQueue instance;
    private final Queue<Video> pendingVideos = new LinkedList<>();
    private Video currentVideo;
    private Context context;

    private VideoQueue(Context context) {
        this.context = context;
    }

    public static VideoQueue getInstance(Context context) {
        if (instance == null)
            instance = new VideoQueue(context);

        return instance;
    }

    @Override
    public void setToken(String token) {

    }

    @Override
    public void onError(int exitCode) {

    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onVideoSelected(Video video) {

    }

    @Override
    public void onLinkResolved(String link) {

    }

    @Override
    public void onLinksFound(String url, HashMap<String, String> headers) {
        currentVideo.setFileUrl(url);
        currentVideo.setHeaders(headers);
        VideoActionHandler.PlaybackLauncher.playLocal(context, currentVideo, true, "");
        if (pendingVideos.size() > 0) {
            currentVideo = pendingVideos.poll();
            // The play URL is read first: getEnlace creates an empty link for a saved video, which
            // getPlayUrl would then read instead of the saved server URL.
            String playUrl = currentVideo.getPlayUrl();
            LinkResolver.getInstance(context).resolveWithServer(currentVideo.getEnlace().getServer().toLowerCase(), playUrl, this);
        } else {
            currentVideo = null;
        }
    }

    public void enqueueVideo(Video video) {

        // The queue is idle only when nothing is pending and no video is being resolved; otherwise
        // the video waits its turn for onLinksFound.
        if (pendingVideos.size() == 0 && currentVideo == null) {
            currentVideo = video;
            String playUrl = currentVideo.getPlayUrl();
            LinkResolver.getInstance(context).resolveWithServer(currentVideo.getEnlace().getServer().toLowerCase(), playUrl, this);
        } else {
            pendingVideos.add(video);
        }
    }
}
