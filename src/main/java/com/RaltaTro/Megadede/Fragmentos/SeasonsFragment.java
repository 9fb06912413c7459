/*
 * Shows the episodes of one season from the host activity's full list, with arrows and a label for
 * moving between seasons. resolveCurrentSeason must run before updateSeasonView: it sets
 * lastSeason and picks the season to open, and the view then lists that season's episodes and sets
 * the arrows' visibility. The host's season field is shared state: the arrows change it, and the
 * episode callbacks write it into the host's video details. Taps on an episode fill in the video
 * details and next link and start loading links; toggling watched reports to the server for
 * non-guests and copies the flag into the host's list.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Elementos.Aporte;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.Adaptadores.ChaptersAdapter;

import java.util.ArrayList;

public class SeasonsFragment extends Fragment implements ChaptersAdapter.ChapterListener {

    private Button previousSeasonButton, nextSeasonButton;
    private TextView seasonLabel, seasonCountLabel;
    private RecyclerView episodeList;
    private ActividadContenido host;
    private View rootView;
    /**
     * The highest season number in host.episodes, set by resolveCurrentSeason; it caps the next
     * arrow and is shown in the count label.
     */
    private int lastSeason = 0;

    /**
     * Copies the seen flag onto every entry in the host's full list equal to item, so the per-season
     * adapter and host.episodes agree.
     */
    public static void syncItemState(Aporte item, ActividadContenido content) {
        for (Aporte entry : content.episodes)
            if (entry.equals(item)) entry.setSeen(item.getSeen());
    }

    @Override
    public void onCommentsClicked(int position) {
        ChaptersAdapter adapter = (ChaptersAdapter) episodeList.getAdapter();
        // Only acts while the top fragment is not shown, as onChapterClicked does.
        if (!host.topFragmentShown) {
            Aporte entry = adapter.getItem(position);
            // getNumber is the episode number, getSeason the season and getText the title.
            host.video.setCapitulo(entry.getNumber()).setTemporada(entry.getSeason()).setSubtitle(entry.getText()).setCapituloId(entry.getId());
            host.showEpisode(entry);
        }
    }

    @Override
    public void onWatchedChanged(int position, boolean watched) {
        ChaptersAdapter adapter = (ChaptersAdapter) episodeList.getAdapter();
        Aporte item = adapter.getItem(position);
        // Guests get no server update. A watched tick sends 1 and marks the item seen, while an
        // unticked one sends the item's existing seen value and leaves it as is.
        if (!UserData.getInstance().isGuest()) {
            long id = item.getId();
            if (watched) {
                Utils.updateWatchedState(id, 1, host.token);
                item.setSeen(1);
            } else
                Utils.updateWatchedState(id, item.getSeen(), host.token);
        }
        adapter.notifyItemChanged(position);
        // The adapter's item is then copied into host.episodes, so the season picked by
        // resolveCurrentSeason reflects the change.
        syncItemState(item, host);
    }

    @Override
    public void onChapterClicked(int position) {
        ChaptersAdapter adapter = (ChaptersAdapter) episodeList.getAdapter();
        if (!host.topFragmentShown) {
            Aporte entry = adapter.getItem(position);
            host.video.setCapitulo(entry.getNumber()).setTemporada(entry.getSeason()).setSubtitle(entry.getText()).setCapituloId(entry.getId());
            // When the adapter's item count equals the episode number, the episode is taken as the
            // season's last. The next link then points to the first episode of the following
            // season, or "error" if it has none. E.g. clicking 2x10 in a 10-episode season links
            // 3x1.
            if (episodeList.getAdapter().getItemCount() == entry.getNumber()) {
                ArrayList<Aporte> episodes = host.episodesOfSeason(entry.getSeason() + 1);
                if (episodes.size() > 0) host.video.setNextUrl("https://www.megadede.com/aportes/8/" + episodes.get(0).getId());
                else host.video.setNextUrl("error");
            } else if (adapter.getItem(position + 1) != null)
                host.video.setNextUrl("https://www.megadede.com/aportes/8/" + adapter.getItem(position + 1).getId());
            // The title reads e.g. "2x5 - " followed by the episode's text, and currentEpisode is
            // the position within this season's list, not in host.episodes.
            host.title = entry.getSeason() + "x" + entry.getNumber() + " - " + entry.getText();
            host.currentEpisode = position;
            host.season = entry.getSeason();
            host.showTopFragment(host.getEpisodeData(entry.getSeason(), entry.getNumber()));
            host.loadLinks(entry.getUrl(), (int) entry.getId());
        }
    }

    public void nextSeason() {
        host.season++;
        updateSeasonView();
    }

    public void previousSeason() {
        host.season--;
        updateSeasonView();
    }

    public void reloadSeasons() {
        resolveCurrentSeason();
        updateSeasonView();
    }

    public void updateSeasonView() {
        // With no episodes at all only the label is set and both arrows are hidden, so no season
        // change can follow.
        if (host.episodes.size() == 0) {
            seasonLabel.setText("Temporada " + host.season);
            previousSeasonButton.setVisibility(View.INVISIBLE);
            nextSeasonButton.setVisibility(View.INVISIBLE);
            return;
        }
        AnimationSet slide = new AnimationSet(true);
        Animation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(400L);
        fade.setFillAfter(true);
        slide.addAnimation(fade);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Animation move = new TranslateAnimation(0.0f, 0.0f, metrics.heightPixels, 0.0f);
        move.setInterpolator(new DecelerateInterpolator(4.0f));
        move.setDuration(400L);
        slide.addAnimation(move);
        // Each row fades in and slides up from a screen height below over 400 ms, each starting
        // 10% of that (40 ms) after the one before.
        LayoutAnimationController animController = new LayoutAnimationController(slide, 0.1f);
        episodeList.setLayoutAnimation(animController);
        ArrayList<Aporte> seasonEps = host.episodesOfSeason(host.season);
        // A season with no episodes keeps the previous adapter in the list.
        if (seasonEps.size() > 0) {
            ChaptersAdapter adapter = new ChaptersAdapter(seasonEps, this);
            episodeList.setAdapter(adapter);
        }
        host.video.setTemporada(host.season);
        // Season 0 holds extras, so it has its own label and no previous arrow.
        if (host.season != 0) {
            previousSeasonButton.setVisibility(View.VISIBLE);
            seasonLabel.setText("Temporada " + host.season);
        } else {
            previousSeasonButton.setVisibility(View.INVISIBLE);
            seasonLabel.setText("Extras");
        }
        if (host.season == lastSeason || host.episodesOfSeason(host.season + 1).size() == 0)
            nextSeasonButton.setVisibility(View.INVISIBLE);
        else nextSeasonButton.setVisibility(View.VISIBLE);
        // Season 1 is the first one when there are no extras.
        if (host.season == 1 && host.episodesOfSeason(0).size() == 0)
            previousSeasonButton.setVisibility(View.INVISIBLE);
        // Shows the position as e.g. "3 / 5", the current season over lastSeason.
        seasonCountLabel.setText(host.season + " / " + lastSeason);
    }

    /**
     * Expects host.episodes to be sorted by season: the last entry gives lastSeason. The season
     * chosen is the one of the entry right after the last watched one (seen 1), e.g. last
     * watched 2x10 followed by 3x1 gives 3. If the last entry is watched, lastSeason is used; with
     * nothing watched the season is left unchanged.
     */
    public void resolveCurrentSeason() {
        if (host.episodes.size() != 0)
            lastSeason = host.episodes.get(host.episodes.size() - 1).getSeason();
        boolean flag = false;
        for (Aporte entry : host.episodes) {
            if (flag) {
                host.season = entry.getSeason();
                flag = false;
            }
            if (entry.getSeen() == 1) flag = true;
        }
        if (flag) host.season = lastSeason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = (ActividadContenido) getActivity();
        // Every new view starts at season 1 until resolveCurrentSeason picks another.
        host.season = 1;

        host = (ActividadContenido) getActivity();
        rootView = inflater.inflate(R.layout.fragmento_temporadas, container, false);

        rootView.findViewById(R.id.bt_temporada_mas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSeason();
            }
        });
        rootView.findViewById(R.id.bt_temporada_menos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousSeason();
            }
        });

        episodeList = rootView.findViewById(R.id.rv_temporada);
        episodeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The buttons and labels are assigned only when host.contentType is 0, and
        // updateSeasonView writes to them.
        if (host.contentType == 0) {
            previousSeasonButton = rootView.findViewById(R.id.bt_temporada_menos);
            nextSeasonButton = rootView.findViewById(R.id.bt_temporada_mas);
            seasonLabel = rootView.findViewById(R.id.tv_temporada);
            seasonCountLabel = rootView.findViewById(R.id.tv_temp_num);
        }

        return rootView;
    }
}
