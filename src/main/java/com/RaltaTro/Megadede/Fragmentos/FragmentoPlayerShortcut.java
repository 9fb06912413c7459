/*
 * Shows a shortcut card for the last watched video held by MyAPP, with buttons to play it again or
 * to play the next item, while a tap on the card opens its content page. onCreateView inflates the
 * layout and wires the listeners; updateView must run after that, since it fills the same
 * rootView, creates the VideoActionHandler on first use and resumes it, and onPause pauses it. A
 * long press on either button passes the CHOOSE action to the handler instead of DEFAULT.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.VideoActionHandler;
import com.RaltaTro.Megadede.VideoActionHandler.PlaybackLauncher;
import com.RaltaTro.Megadede.network.ImageLoader;

public class FragmentoPlayerShortcut extends Fragment {

    private Video video;
    private View rootView;
    private VideoActionHandler player;



    /**
     * A long press passes CHOOSE and a plain click passes DEFAULT.
     */
    private void playLastSeen(boolean choose){
        short action = choose ? PlaybackLauncher.CHOOSE : PlaybackLauncher.DEFAULT;
        player.startAction(video, action);
    }

    /**
     * Unlike playLastSeen, this sets the handler's video and requested action as fields first and
     * then calls retryLinks, which works from those fields.
     */
    private void playNextSeen(boolean choose){
        player.video = video;
        player.setRequestedAction(choose ? PlaybackLauncher.CHOOSE : PlaybackLauncher.DEFAULT);
        player.retryLinks();
    }

    private void openContent(){
        // With no container URL there is no content page to open, so the tap does nothing.
        if(video.getContainerUrl()==null) return;

        Intent desc_intent =new Intent(getActivity(), ActividadContenido.class);
        desc_intent.putExtra("url", video.getContainerUrl());
        desc_intent.putExtra("title", video.getTrimmedTitle());
        // No "id" extra: the last video keeps only the link id, not the content id, which
        // ActividadContenido reads from the page once it loads.

        if(getActivity()!=null) getActivity().startActivity(desc_intent);
    }


    public void updateView(int section) {
        if(player==null) player=new VideoActionHandler(getActivity());
        // Runs on every update, so the handler is resumed again after onPause has paused it.
        player.resume();

        // Read fresh on each call, so the card follows whatever video MyAPP stores last.
        video = MyAPP.getInstance().getLastVideo();

        // An empty title hides the whole shortcut; a title shows it again.
        if(video.getTrimmedTitle().equals("")) rootView.setVisibility(View.GONE);
        else {
                rootView.setVisibility(View.VISIBLE);

                String playBackViewText = video.getTrimmedTitle();
                // Series get season and episode added: title "Show", season 2, episode 5 gives
                // "Show 2x5".
                if (video.getType() == Video.TYPE_SERIES)
                    playBackViewText += " " + video.getTemporada() + "x" + video.getCapitulo();
                ((TextView) rootView.findViewById(R.id.tv_play_last_seen)).setText(playBackViewText);

                //Portada
                ImageView img_cover = (ImageView) rootView.findViewById(R.id.portada_contenedor);
                ImageLoader imgLoader = new ImageLoader(getActivity(),rootView,img_cover.getId());
                imgLoader.loadImage(video.getImgUrl());

        }


        // The next button is shown or hidden by the next URL alone, apart from the title check
        // above.
        if(video.getNexturl().equals("")) rootView.findViewById(R.id.bt_play_next_seen).setVisibility(View.GONE);
        else rootView.findViewById(R.id.bt_play_next_seen).setVisibility(View.VISIBLE);

        // Any section other than 0 (the main one) hides the view, even when a title is set.
        if(section!=0) rootView.setVisibility(View.GONE);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmento_player_shortcut, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContent();
            }
        });

        rootView.findViewById(R.id.bt_play_last_seen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLastSeen(false);
            }
        });
        rootView.findViewById(R.id.bt_play_last_seen).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                playLastSeen(true);
                // Consumed, so releasing the button does not fire the click listener too.
                return true;
            }
        });

        rootView.findViewById(R.id.bt_play_next_seen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextSeen(false);
            }
        });
        rootView.findViewById(R.id.bt_play_next_seen).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                playNextSeen(true);
                // Consumed as well, so a click does not follow the long press.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        player.pause();
    }

}
