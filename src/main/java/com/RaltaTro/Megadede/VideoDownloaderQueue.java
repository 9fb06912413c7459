package com.RaltaTro.Megadede;

import android.content.Context;

import com.RaltaTro.Megadede.Elementos.Video;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Resolves file URLs one video at a time; later videos wait in FIFO order.
 */
public final class VideoDownloaderQueue implements VideoProcessingCallback {
    private final Queue<Video> videoQueue = new LinkedList<>();
    private static VideoDownloaderQueue videoDownloaderQueue;
    private Context context;
    private Video processingVideo;

    private VideoDownloaderQueue(Context context){
        this.context = context;
    }

    /**
     * The first caller's context is kept; later context arguments are ignored.
     */
    public static VideoDownloaderQueue getInstance(Context context){
        if(videoDownloaderQueue == null){
            videoDownloaderQueue = new VideoDownloaderQueue(context);
        }

        return videoDownloaderQueue;
    }

    public void addDownload(Video video){
        // Starts at once only when idle; otherwise the video waits its turn.
        if(videoQueue.size() == 0 && processingVideo == null){
            processingVideo = video;
            VideoMan.getInstance(context).getFileUrl(processingVideo.getServerUrl(), this);
        } else {
            videoQueue.add(video);
        }
    }

    @Override
    public void onServerUrlObtained(String url) {

    }

    @Override
    public void onError(int codigo) {

    }

    @Override
    public void onVideoExists() {

    }

    @Override
    public void onVideoUrlObrained(String url, String referer) {
        processingVideo.setFileUrl(url);
        if(referer != null){
            processingVideo.setReferer(referer);
        }
        VideoLoader.Action.descargarVideo(context,processingVideo,true,"");

        // Chain to the next queued video, or go idle so addDownload starts the next one directly.
        if(videoQueue.size() > 0){
            processingVideo = videoQueue.poll();
            VideoMan.getInstance(context).getFileUrl(processingVideo.getServerUrl(), this);
        }else {
            processingVideo = null;
        }
    }

    @Override
    public void onNextVideo(Video video) {

    }

    @Override
    public void updateToken(String token) {

    }
}
