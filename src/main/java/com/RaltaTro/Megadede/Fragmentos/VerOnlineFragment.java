/*
 * Shows the playable links for content hosted by ActividadContenido, plus episode controls for
 * series. onCreateView inflates the movie layout when activity.contentType is 1 and the series
 * layout otherwise. For type 0 it collapses the activity header while expanding this view, then
 * fills the title, previous/next buttons and seen toggle from the "headers" array. showLinks
 * builds an expandable list of links, and onLinkClick marks the episode or movie as seen before
 * handing the link to the activity's ad manager. The activity object is shared state: its current
 * episode, season, token, video and links are read and changed here.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Elementos.Aporte;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.VideoActionHandler.PlaybackLauncher;
import com.RaltaTro.Megadede.Adaptadores.ChaptersAdapter;
import com.RaltaTro.Megadede.Adaptadores.ServerLinkAdapter;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.ArrayList;

public class VerOnlineFragment extends Fragment implements ServerLinkAdapter.LinkListener {
    private View rootView;
    /**
     * When false, onCreateView lays the view out at full size with no expand animation. setAnimate
     * returns this so it can be chained after newInstance.
     */
    public boolean animate = true;
    private ActividadContenido activity;
    private RecyclerViewExpandableItemManager itemManager;
    /**
     * Taken from headers[4]; used for every watched-state update of the shown episode.
     */
    private long episodeId;

    /**
     * The array holds the title, then "true"/"false" strings for has-previous, has-next and seen,
     * then the episode id, at indexes 0 to 4.
     */
    public static VerOnlineFragment newInstance(String[] episodeData) {
        VerOnlineFragment fragment = new VerOnlineFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("headers", episodeData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Cancels running tasks and moves currentEpisode, an index into the season's episode list, by
     * amount. A positive amount sets animation direction 1 and a negative one sets 0. For example,
     * index 2 plus 1 gives 3, and episode 3's header and links load only if the season has at
     * least 4 episodes.
     */
    public static void moveEpisode(int amount, ActividadContenido activity) {
        activity.cancelTasks();
        activity.currentEpisode += amount;
        ArrayList<Aporte> chapters = activity.episodesOfSeason(
                activity.season);
        if (amount > 0) {
            activity.setAnimDirection(1);
        }
        if (amount < 0) {
            activity.setAnimDirection(0);
        }
        if (activity.currentEpisode < chapters.size()) {
            Aporte aporte = chapters.get(activity.currentEpisode);
            activity.showTopFragment(activity.getEpisodeData(
                    aporte.getSeason(), aporte.getNumber()));
            activity.loadLinks(aporte.getUrl(), (int) aporte.getId());
        }
    }

    public VerOnlineFragment setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }

    /**
     * Only acts when the seasons tab fragment is cached and its list has an adapter. It assumes a
     * chapter sits at position getNumber() - 1.
     */
    public void updateSeenStatus(int seen, long id) {
        // The fragment is only looked up in the pager adapter's cache, so none is created here.
        // The list itself is found in the activity's view tree.
        SeasonsFragment frag = (SeasonsFragment) (
                (ActividadContenido.TabsAdapter) ((ViewPager) activity.
                        findViewById(R.id.vp_contenido)).getAdapter())
                .getCachedFragment(1);
        if (frag == null) return;
        RecyclerView view = (RecyclerView) activity.findViewById(R.id.rv_temporada);
        if (view == null || view.getAdapter() == null) return;
        ChaptersAdapter adapter = (ChaptersAdapter) view.getAdapter();
        // Every chapter with a matching id is updated and its row notified on its own.
        for (Aporte aporte : adapter.getChapters()) {
            if (aporte.getId() == id) {
                aporte.setSeen(seen);
                adapter.notifyItemChanged(aporte.getNumber() - 1);
            }
        }
    }

    @Override
    public void onLinkClick(Enlace link, boolean... forcePopup) {
        if (activity.contentType == 0) {
            ToggleButton seen = (ToggleButton) rootView.findViewById(R.id.tb_capitulo_seen);
            seen.setChecked(true);
            updateSeenStatus(1, episodeId);
            if (!UserData.getInstance().isGuest()) {
                Utils.updateWatchedState(episodeId, 1, activity.token);
            }
        } else if (activity.contentType == 1 &&
                activity.contentData[7].equals("nothing")) {
            activity.contentData[7] = "seen";
            if (!UserData.getInstance().isGuest()) {
                Utils.markContent(
                        "seen", 1, activity.contentId, activity.token);
            }
        }

        boolean download = forcePopup.length > 1;
        activity.video.setEnlace(link);
        if (download) {
            activity.getAdManager().startAction(
                    activity.video, PlaybackLauncher.DESCARGAR);
        } else if (!forcePopup[0]) {
            activity.getAdManager().startPlayback(activity.video);
        } else {
            activity.getAdManager().startAction(
                    activity.video, PlaybackLauncher.CHOOSE);
        }
    }

    public void showLinks(ArrayList<Enlace> links) {
        // Returns early, leaving the spinner visible, when this layout has no link list. With
        // links, every group starts expanded and change animations are turned off. An empty list
        // shows the no-content text instead. The spinner is hidden in both of those cases.
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_enlaces);
        if (recyclerView == null) return;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (links.size() > 0) {
            ServerLinkAdapter adapter = new ServerLinkAdapter(
                    links, this, getActivity());
            itemManager = new RecyclerViewExpandableItemManager(null);
            itemManager.setDefaultGroupsExpandedState(true);
            recyclerView.setAdapter(itemManager.createWrappedAdapter(adapter));
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            itemManager.attachRecyclerView(recyclerView);
        } else {
            rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);
    }

    /**
     * Stays null until showLinks has built a non-empty list.
     */
    @Override
    public RecyclerViewExpandableItemManager getPositionHelper() {
        return itemManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an ActividadContenido.
        activity = (ActividadContenido) getActivity();
        boolean isMovie = activity.contentType == 1;
        rootView = inflater.inflate(isMovie ? R.layout.fragmento_ver_online :
                R.layout.fragmento_ver_online_series, container, false);

        if (activity.contentType == 0) {
            View clayout = getActivity().findViewById(R.id.st_contenido);
            int totalHeight, collapsedHeight;
            // Both animations run over 600 ms. The header shrinks from its current height to 0
            // while this view grows from its current height to header plus pager height; for
            // example, 300 and 1200 px give a target of 1500. bringToFront keeps this view drawn
            // above the others during the animation.
            if (animate) {
                totalHeight = clayout.getHeight();
                ExpandAnimation layoutAnim = new ExpandAnimation(clayout);
                layoutAnim.setHeightRange(totalHeight, 0);
                layoutAnim.setDuration(600L);
                clayout.startAnimation(layoutAnim);

                collapsedHeight = rootView.getHeight();
                View contentPager = getActivity().findViewById(R.id.vp_contenido);
                totalHeight += contentPager.getHeight();
                ExpandAnimation expandAnim = new ExpandAnimation(rootView);
                expandAnim.setHeightRange(collapsedHeight, totalHeight);
                expandAnim.setDuration(600L);
                rootView.bringToFront();
                rootView.startAnimation(expandAnim);
            } else {
                rootView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            rootView.setVisibility(View.VISIBLE);
            // Without header data, the view is returned with no title, buttons or seen toggle set.
            if (getArguments() == null) return rootView;
            String[] data = getArguments().getStringArray("headers");
            if (data == null) return rootView;
            TextView title = (TextView) rootView.findViewById(R.id.tv_capitulo_titulo);
            title.setText(data[0]);

            // Each button is shown only when its flag is "true". A click moves the episode and
            // shifts the video's chapter number by the same step.
            if (Boolean.parseBoolean(data[1])) {
                View previousButton = rootView.findViewById(R.id.bt_capitulo_anterior);
                previousButton.setVisibility(View.VISIBLE);
                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveEpisode(-1, activity);
                        activity.video.setCapitulo(activity.video.getCapitulo() - 1);
                    }
                });
            }
            if (Boolean.parseBoolean(data[2])) {
                View nextButton = rootView.findViewById(R.id.bt_capitulo_siguiente);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveEpisode(1, activity);
                        activity.video.setCapitulo(activity.video.getCapitulo() + 1);
                    }
                });
            }
            ToggleButton seenButton = (ToggleButton) rootView.findViewById(R.id.tb_capitulo_seen);
            // The toggle starts from headers[3]; headers[4] must parse as a long.
            seenButton.setChecked(Boolean.parseBoolean(data[3]));
            episodeId = Long.parseLong(data[4]);
            seenButton.setVisibility(View.VISIBLE);
            seenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked maps to seen 1 and unchecked to 0. The seasons tab is updated too.
                    int seen = ((ToggleButton) v).isChecked() ? 1 : 0;
                    Utils.updateWatchedState(episodeId, seen, activity.token);
                    updateSeenStatus(seen, episodeId);
                }
            });
        } else if (activity.loaded) {
            showLinks(activity.links);
        }
        return rootView;
    }
}
