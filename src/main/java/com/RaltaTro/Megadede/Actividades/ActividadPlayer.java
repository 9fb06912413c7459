package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.network.HttpRequest;

/**
 * Plays the resolved file of the "video" extra from "lastPosition" (ms). At the end of the file
 * the player closes; the VideoActionHandler that opened it then offers the next episode (its
 * autoplay dialog) when the previous screen resumes.
 */
public class ActividadPlayer extends Activity {
    private VideoView videoView;
    private Video video;
    private boolean completed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = (Video) getIntent().getSerializableExtra("video");
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(HttpRequest.route(video.getFileUrl())), video.getHeaders());
        videoView.seekTo((int) getIntent().getLongExtra("lastPosition", 0));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                finish();
            }
        });
        videoView.start();
    }

    /**
     * A finished video is saved at position 0, so it starts from the beginning next time.
     */
    @Override
    protected void onPause() {
        MyAPP.getInstance().saveLastVideo(video);
        MyAPP.getInstance().saveLastPosition(completed ? 0 : videoView.getCurrentPosition());
        super.onPause();
    }
}
