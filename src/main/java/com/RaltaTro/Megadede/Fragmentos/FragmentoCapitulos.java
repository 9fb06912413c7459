/*
 * Shows the episode list of one season of the content held by ActividadContenido and lets the user
 * step between seasons. The shown season lives in the activity's temporada_mostrando field, which
 * this fragment shares with the activity and its video object. display_content first picks the
 * season with temporada_actual, then renders it with inflarTempor; the plus and minus buttons
 * change the index and render again. Episode clicks fill the activity's video data, including the
 * next-episode URL, and ask the activity to load links, while eye clicks update watched status and
 * copy it back into the activity's full list.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Adapters.AdapterCapitulos;
import com.RaltaTro.Megadede.Elementos.Capitulo;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.util.ArrayList;

public class FragmentoCapitulos extends Fragment implements AdapterCapitulos.capituloClickListener {

    private View rootView;
    private ActividadContenido activity;
    private RecyclerView rv;
    private Button bt_mas, bt_menos;
    private TextView tv_temporada, tv_temporada_numero;
    
    /**
     * Highest season number, read by temporada_actual from the last chapter; it stays 0 until that
     * runs.
     */
    private int temporada_max = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (ActividadContenido) getActivity();
        // Each new view starts on season 1; display_content may move it later.
        activity.temporada_mostrando = 1;
        activity = ((ActividadContenido) getActivity());
        rootView = inflater.inflate(R.layout.fragmento_temporadas, container, false);

        // Both arrows are wired for every tipo, and each handler changes the season and renders
        // through inflarTempor.
        rootView.findViewById(R.id.bt_temporada_mas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btmasOnClick();
            }
        });
        rootView.findViewById(R.id.bt_temporada_menos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btmenosOnClick();
            }
        });

        rv = (RecyclerView) rootView.findViewById(R.id.rv_temporada);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The arrows and labels that inflarTempor updates are kept in fields only when
        // activity.tipo is 0.
        if (activity.tipo == 0) {

            bt_menos = (Button) rootView.findViewById(R.id.bt_temporada_menos);
            bt_mas = (Button) rootView.findViewById(R.id.bt_temporada_mas);
            tv_temporada = (TextView) rootView.findViewById(R.id.tv_temporada);
            tv_temporada_numero = (TextView) rootView.findViewById(R.id.tv_temp_num);
        }
        return rootView;
    }

    public void inflarTempor() {

        // With no chapters at all, only the label is set and both arrows hidden; the list and the
        // counter are left as they were.
        if (activity.capitulos.size() == 0) {
            tv_temporada.setText("Temporada " + activity.temporada_mostrando);
            bt_menos.setVisibility(View.INVISIBLE);
            bt_mas.setVisibility(View.INVISIBLE);
            return;
        }
        // ponemos la animación de fade a los capítulos
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        // Each row slides up from one full screen height below while fading in over 400 ms.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;

        animation = new TranslateAnimation(0, 0, height, 0);
        animation.setInterpolator(new DecelerateInterpolator(4.0f));
        animation.setDuration(400);

        set.addAnimation(animation);

        // A delay of 0.1 staggers each row's start by a tenth of the 400 ms duration, so 40 ms
        // apart.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.1f);
        rv.setLayoutAnimation(controller);

        ArrayList<Capitulo> temporada = activity.getTemporada(activity.temporada_mostrando);

        // An empty season keeps whatever adapter was set before.
        if (temporada.size() > 0) {
            AdapterCapitulos adapter = new AdapterCapitulos(temporada, this);
            rv.setAdapter(adapter);
        }

        // Keeps the activity's video object on the same season as the list.
        activity.video.setTemporada(activity.temporada_mostrando);

        // Season 0 is labelled "Extras" and has no minus arrow, as no lower season exists.
        if (activity.temporada_mostrando != 0) {
            bt_menos.setVisibility(View.VISIBLE);
            tv_temporada.setText("Temporada " + activity.temporada_mostrando);
        } else {
            bt_menos.setVisibility(View.INVISIBLE);
            tv_temporada.setText("Extras");
        }

        // The plus arrow hides at the highest season or when the next season has no chapters; with
        // temporada_max 3, showing 2 with chapters in 3 keeps it visible, showing 3 hides it.
        if (activity.temporada_mostrando == temporada_max || activity.getTemporada(activity.temporada_mostrando+1).size() == 0) {
            bt_mas.setVisibility(View.INVISIBLE);
        } else {
            bt_mas.setVisibility(View.VISIBLE);
        }
        // From season 1, minus stays hidden unless season 0 has chapters.
        if (activity.temporada_mostrando == 1 && activity.getTemporada(0).size() == 0) {
            bt_menos.setVisibility(View.INVISIBLE);
        }

        // For example "2 / 5"; the extras season shows "0 / 5".
        tv_temporada_numero.setText(activity.temporada_mostrando + " / " + temporada_max);
    }

    /**
     * No bounds check here; the ends are guarded by inflarTempor hiding the arrows.
     */
    public void btmasOnClick() {
        activity.temporada_mostrando++;
        inflarTempor();
    }



    public void btmenosOnClick() {
        activity.temporada_mostrando--;
        inflarTempor();
    }

    /**
     * temporada_max comes from the last entry, so it is the highest season only when
     * activity.capitulos is ordered by season. The loop then picks the season of the chapter after
     * the last one with status 1. For S1E1=1, S1E2=1, S2E1=0 it ends on season 2. If the final
     * chapter has status 1, the loop ends with visto still set and the highest season is chosen.
     * With no status 1, the current value is kept.
     */
    public void temporada_actual() {

        if (activity.capitulos.size() != 0) {
            temporada_max = activity.capitulos.get(activity.capitulos.size()-1).getTemporada();
        }

        boolean visto = false;

        // mostramos la temporada del capítulo que sigue al último con estado 1
        for (Capitulo capitulo : activity.capitulos) {
            if (visto) {
                activity.temporada_mostrando = capitulo.getTemporada();
                visto = false;
            }
            if (capitulo.getStatus() == 1) {
                visto = true;
            }
        }
        if (visto) {
            activity.temporada_mostrando = temporada_max;
        }
    }


    /**
     * temporada_actual must run first so temporada_max and the shown season are set before
     * rendering.
     */
    public void display_content() {
        temporada_actual();
        inflarTempor();
    }


    /**************************************************************************************
     ************************     LISTENER DE LAS TEMPORADAS     **************************
     **************************************************************************************/

    @Override
    public void onCapituloClick(int pos_capitulo) {


        AdapterCapitulos adapter = (AdapterCapitulos) rv.getAdapter();

        // Clicks are ignored while the activity is showing links.
        if (!activity.mostrando_links) {

            Capitulo item = adapter.getItem(pos_capitulo);
            activity.video.setCapitulo(item.getCapitulo()).setTemporada(item.getTemporada())
                    .setSubtitle(item.getTitle()).setId(item.getId());

            // A chapter counts as the season's last when its number equals the list size; the next
            // URL then points at the first chapter of the following season, or "error" if that
            // season is empty.
            if (rv.getAdapter().getItemCount() == item.getCapitulo()) {
                //significa que es el ultimo
                ArrayList<Capitulo> temporada = activity.getTemporada(item.getTemporada()+1);
                if (temporada.size() > 0) {
                    activity.video.setNextUrl("https://www.megadede.com/aportes/8/" + temporada.get(0).getId());
                } else {
                    activity.video.setNextUrl("error");
                }
            } else {
                // Otherwise the next URL uses the id of the following row in the same adapter.
                if (adapter.getItem(pos_capitulo + 1) != null) {
                    activity.video.setNextUrl("https://www.megadede.com/aportes/8/" + adapter.getItem(pos_capitulo + 1).getId());
                }
            }

            // For example "2x5 - Title".
            activity.subtitulo = item.getTemporada() + "x" + item.getCapitulo() + " - " + item.getTitle();
            activity.pos_capitulo = pos_capitulo;
            activity.temporada_mostrando = item.getTemporada();

            activity.insertFragmentoVerOnline(activity.getHeaders(item.getTemporada(), item.getCapitulo()));
            // The chapter's id is cast to int for loadLinks.
            activity.loadLinks(item.getUrl(), (int) item.getId());

        }
    }

    @Override
    public void onComentarioClick(int position) {
        AdapterCapitulos adapter = (AdapterCapitulos) rv.getAdapter();

        // Like a chapter click, this is ignored while links are showing, and it fills the video
        // data the same way.
        if (!activity.mostrando_links) {
            Capitulo item = adapter.getItem(position);
            activity.video.setCapitulo(item.getCapitulo()).setTemporada(item.getTemporada())
                    .setSubtitle(item.getTitle()).setId(item.getId());

            activity.insertFragmentoCapitulos(item);
        }
    }

    @Override
    public void onOjoClick(int position, boolean editar_db) {

        AdapterCapitulos adapter = (AdapterCapitulos) rv.getAdapter();

        Capitulo item = adapter.getItem(position);

        // Guests skip the server call, but the row still refreshes. With editar_db the chapter is
        // forced to status 1 on the server and locally; otherwise the item's current status is
        // sent unchanged.
        if (!((MyAPP)activity.getApplication()).getUserData().isGuest()) {
            if (editar_db) {
                Utils.marcarCapitulo(item.getId(), 1, activity.token);
                item.setStatus(1);
            } else {
                Utils.marcarCapitulo(item.getId(), item.getStatus(), activity.token);
            }
        }

        adapter.notifyItemChanged(position);
        changeItem(item, activity); // cambiamos el objeto original para que se mantenga

    }

    /**
     * Matches by Capitulo.equals, and every matching entry in activity.capitulos takes the new
     * status.
     */
    public static void changeItem(Capitulo capitulo_nuevo, ActividadContenido activity) {

        for (Capitulo cap : activity.capitulos) {
            if (cap.equals(capitulo_nuevo)) {
                cap.setStatus(capitulo_nuevo.getStatus());
            }
        }
    }

}
