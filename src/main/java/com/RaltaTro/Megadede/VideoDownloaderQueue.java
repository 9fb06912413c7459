/*
 * Downloads videos one at a time. Each video's play URL is resolved through VideoMan, with this
 * object as the listener. When links arrive, the file URL and any headers are stored on the video
 * and it is handed to the download launcher, and then the next queued video is resolved.
 * processingVideo marks the video being resolved and the queue holds the ones still waiting. A
 * single shared instance keeps the Context it was first created with.
 */
package com.RaltaTro.Megadede;

import android.content.Context;

import com.RaltaTro.Megadede.Elementos.Video;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public final class VideoDownloaderQueue implements ResolveListener {
    private final Queue<Video> videoQueue = new LinkedList<>();
    private static VideoDownloaderQueue videoDownloaderQueue;
    private Context context;
    private Video processingVideo;

    private VideoDownloaderQueue(Context context){
        this.context = context;
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static VideoDownloaderQueue getInstance(Context context){
        if(videoDownloaderQueue == null){
            videoDownloaderQueue = new VideoDownloaderQueue(context);
        }

        return videoDownloaderQueue;
    }

    public void addDownload(Video video){
        // Resolution starts at once only when nothing is waiting or in flight; otherwise the video
        // waits its turn.
        if(videoQueue.size() == 0 && processingVideo == null){
            processingVideo = video;
            VideoMan.getInstance(context).getFileUrl(processingVideo.getPlayUrl(), this);
        } else {
            videoQueue.add(video);
        }
    }

    @Override
    public void onLinkResolved(String url) {

    }

    @Override
    public void onError(int codigo) {
        // The failed video is dropped and the next queued one, if any, starts.
        processingVideo = videoQueue.poll();
        if(processingVideo != null)
            VideoMan.getInstance(context).getFileUrl(processingVideo.getPlayUrl(), this);
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLinksFound(String url, HashMap<String, String> headers) {
        // Relies on processingVideo being set, so this callback must answer a request made by this
        // queue.
        processingVideo.setFileUrl(url);
        if(headers != null){
            processingVideo.setHeaders(headers);
        }
        VideoActionHandler.PlaybackLauncher.descargarVideo(context,processingVideo,true,"");

        // Starts the next resolution only after this one is handed off, so at most one request is
        // outstanding. Clearing processingVideo lets addDownload start the next video directly.
        if(videoQueue.size() > 0){
            processingVideo = videoQueue.poll();
            VideoMan.getInstance(context).getFileUrl(processingVideo.getPlayUrl(), this);
        }else {
            processingVideo = null;
        }
    }

    @Override
    public void onVideoSelected(Video video) {

    }

    @Override
    public void setToken(String token) {

    }
}
