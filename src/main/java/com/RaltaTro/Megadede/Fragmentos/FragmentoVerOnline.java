/*
 * Shows the video links for whatever an ActividadContenido is displaying, and for a tipo of 0 it
 * adds an episode header with previous/next buttons and a seen toggle. A caller builds the
 * fragment with headers(), may turn off the opening animation with expand(), and the list is
 * filled by display_content, either from onCreateView when the activity's loaded flag is set or by
 * a direct call. Clicking a link marks the episode or title as seen, then hands the link to the
 * activity's video loader. The previous/next buttons go through the static loadLinks, which moves
 * the activity's episode position and asks it for a fresh fragment. Seen changes are copied into
 * the episode list found through the activity's ViewPager.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Adapters.AdapterCapitulos;
import com.RaltaTro.Megadede.Adapters.AdapterEnlaces;
import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.Elementos.Capitulo;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentoVerOnline extends Fragment implements AdapterEnlaces.enlaceClickListener{

    private View rootView;
    /**
     * When true and tipo is 0, onCreateView animates the details panel shut and grows this view
     * over it; when false the view just fills its parent.
     */
    public boolean expand_on_create = true;
    private ActividadContenido actividad;
    private RecyclerViewExpandableItemManager expMgr;
    /**
     * Episode id parsed from headers[4], used by the seen toggle and by onEnlaceClick; it stays 0
     * when no headers were given.
     */
    private long id_capitulo;
    public FragmentoVerOnline() {}

    /**
     * Returns this so it chains after the factory, as in headers(h).expand(false); it must run
     * before onCreateView to have any effect.
     */
    public FragmentoVerOnline expand(boolean expand){
        expand_on_create = expand;
        return this;
    }

    /**
     * Layout of headers as onCreateView reads it: [0] title, [1] "true" to show the previous
     * button, [2] "true" to show the next button, [3] seen state, [4] episode id as a long. It is
     * only read when tipo is 0.
     */
    public static FragmentoVerOnline headers(String[] headers){
        FragmentoVerOnline fragment = new FragmentoVerOnline();
        Bundle args = new Bundle();
        args.putStringArray("headers", headers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actividad = (ActividadContenido) getActivity();
        // tipo 1 gets the plain layout; every other tipo gets the series layout.
        if(actividad.tipo == 1){
            rootView = inflater.inflate(R.layout.fragmento_ver_online, container, false);
        }else {
            rootView = inflater.inflate(R.layout.fragmento_ver_online_series, container, false);
        }
        if(actividad.tipo==0){
                if(expand_on_create) {
                    View detalles = getActivity().findViewById(R.id.st_contenido);
                    // Over 600 ms the details panel shrinks from its current height to 0 while
                    // this view grows to the pager's height plus the panel's height, so this view
                    // takes over the space both held.
                    int altura_inicial = detalles.getHeight();
                    ExpandAnimation resize = new ExpandAnimation(detalles);
                    resize.setHeightRange(altura_inicial, 0);
                    resize.setDuration(600);
                    detalles.startAnimation(resize);

                    altura_inicial = rootView.getHeight();
                    int altura_final = getActivity().findViewById(R.id.vp_contenido).getHeight() + detalles.getHeight();
                    resize = new ExpandAnimation(rootView);
                    resize.setHeightRange(altura_inicial, altura_final);
                    resize.setDuration(600);
                    rootView.bringToFront();
                    rootView.startAnimation(resize);
                }
                else{
                    rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            rootView.setVisibility(View.VISIBLE);
            // Without arguments or headers, the header controls stay hidden and id_capitulo keeps
            // 0.
            if (getArguments() == null) return rootView;

            String[] headers = getArguments().getStringArray("headers");

            if (headers == null) return rootView;
            TextView titulo = rootView.findViewById(R.id.tv_capitulo_titulo);
            titulo.setText(headers[0]);
            //Anterior
            if(Boolean.parseBoolean(headers[1])){
                View button = rootView.findViewById(R.id.bt_capitulo_anterior);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loadLinks shifts the activity's position first; then the video's chapter
                        // number moves by the same step.
                        loadLinks(-1, actividad);
                        actividad.video.setCapitulo(actividad.video.getCapitulo()-1);
                    }
                });
            }
            //Siguiente
            if(Boolean.parseBoolean(headers[2])){
                View button = rootView.findViewById(R.id.bt_capitulo_siguiente);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadLinks(1, actividad);
                        actividad.video.setCapitulo(actividad.video.getCapitulo()+1);
                    }
                });
            }
            ToggleButton visto = rootView.findViewById(R.id.tb_capitulo_seen);
            visto.setChecked(Boolean.parseBoolean(headers[3]));
            id_capitulo = Long.parseLong(headers[4]);
            visto.setVisibility(View.VISIBLE);
            visto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked maps to 1 and unchecked to 0; that status goes to the server with
                    // the activity token and is then mirrored in the episode list row.
                    int status = ((ToggleButton)v).isChecked()?1:0;
                    Utils.marcarCapitulo(id_capitulo, status, actividad.token);
                    cambiarOjoAdapterCapitulos(status, id_capitulo);
                }
            });

        }else {
            if(actividad.loaded)display_content(actividad.enlaces);
        }
        return rootView;
    }

    /**
     * Returns early when the inflated layout has no rv_enlaces. With links, AdapterEnlaces is
     * wrapped in an expandable manager with every group open; an empty list shows the no-content
     * text instead. The progress bar is hidden in both cases.
     */
    public void display_content(ArrayList<Enlace> enlaces){

        RecyclerView rv = rootView.findViewById(R.id.rv_enlaces);
        if(rv == null)return;
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        if(enlaces.size()>0) {
            AdapterEnlaces adapter = new AdapterEnlaces(enlaces, this, getActivity());
            // Kept in the field so getItemManager can return it; it stays null when the list was
            // empty.
            expMgr = new RecyclerViewExpandableItemManager(null);
            expMgr.setDefaultGroupsExpandedState(true);
            rv.setAdapter(expMgr.createWrappedAdapter(adapter));
            ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
            expMgr.attachRecyclerView(rv);
        }else rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);

    }

    /**
     * Stops the activity's pending traffic, shifts pos_capitulo by offset and picks the animation
     * direction (1 forward, 0 backward). Only when the new position is below the season's episode
     * count does it insert a new fragment with that episode's headers and load its links. For
     * example, position 2 with offset 1 in a 5-episode season loads index 3.
     */
    public static void loadLinks(int offset, ActividadContenido actividad){
        actividad.stop_web_traffic_contenido();
        actividad.pos_capitulo+=offset;
        ArrayList<Capitulo> capitulos = actividad.getTemporada(actividad.temporada_mostrando);
        if (offset>0)actividad.setAnimationType(1);
        if (offset<0)actividad.setAnimationType(0);
        if(actividad.pos_capitulo<capitulos.size()){
            Capitulo capitulo = capitulos.get(actividad.pos_capitulo);
            String[] info = actividad.getHeaders(capitulo.getTemporada(), capitulo.getCapitulo());
            actividad.insertFragmentoVerOnline(info);
            actividad.loadLinks(capitulo.getUrl(), (int)capitulo.getId());
        }
    }

    @Override
    public void onEnlaceClick(Enlace enlace, boolean... comprobar) {
        if(actividad.tipo==0){
            ToggleButton visto = rootView.findViewById(R.id.tb_capitulo_seen);
            visto.setChecked(true);
            cambiarOjoAdapterCapitulos(1, id_capitulo);

            if(!((MyAPP)actividad.getApplication()).getUserData().isGuest()){
                Utils.marcarCapitulo(id_capitulo, 1, actividad.token);
            }

        }
        if(actividad.tipo==1&&actividad.info[7].equals("nothing")){
            actividad.info[7] = "seen";
            if(!((MyAPP)actividad.getApplication()).getUserData().isGuest()){
                Utils.marcarContenedor("seen", 1, actividad.content_id, actividad.token);
            }
        }
        boolean manual = comprobar.length>1;

        actividad.video.setEnlace(enlace);
        if(manual)actividad.getVideoLoader().cargarVideo(actividad.video, (short)1);
        else {
            // Callers must pass at least one flag, since an empty comprobar array reaches index 0
            // here and throws.
            if(comprobar[0])actividad.getVideoLoader().cargarVideo(actividad.video, (short)5);
            else actividad.getVideoLoader().cargarVideo(actividad.video);
        }
    }

    @Override
    public RecyclerViewExpandableItemManager getItemManager() {
        return expMgr;
    }

    /**
     * Reaches the episode list through page 1 of the activity's ViewPager adapter and the
     * rv_temporada RecyclerView, and returns without change if either is missing. Each episode
     * with a matching id gets the status; the row refreshed is its episode number minus 1, so
     * episode 3 refreshes position 2.
     */
    public void cambiarOjoAdapterCapitulos(int status, long capitulo_id){
        ActividadContenido.SectionsAdapter sections_adapter = (ActividadContenido.SectionsAdapter) ((ViewPager) actividad.findViewById(R.id.vp_contenido)).getAdapter();
        FragmentoCapitulos fragmentoCapitulos = (FragmentoCapitulos)sections_adapter.getItem(1);
        if(fragmentoCapitulos==null)return;
        RecyclerView rv = actividad.findViewById(R.id.rv_temporada);
        if(rv!=null&&rv.getAdapter()!=null){
            AdapterCapitulos adapter = (AdapterCapitulos) rv.getAdapter();
            List<Capitulo> capitulos = adapter.getList();

            for (Capitulo capitulo: capitulos) {
                if(capitulo.getId()==capitulo_id){
                    capitulo.setStatus(status);
                    adapter.notifyItemChanged(capitulo.getCapitulo()-1);
                }
            }
        }
    }
}
