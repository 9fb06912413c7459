package com.RaltaTro.Megadede.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Servers.VideoServer;
import com.RaltaTro.Megadede.Utils;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AdapterEnlaces extends AbstractExpandableItemAdapter<AdapterEnlaces.GroupViewHolder,AdapterEnlaces.ChildViewHolder>{

    /**
     * onEnlaceClick receives the chosen link and a variable list of flags; getItemManager must
     * return the manager that drives this adapter, since positions are decoded through it.
     */
    public interface enlaceClickListener{
        void onEnlaceClick(Enlace enlace, boolean... dwlNow);
        RecyclerViewExpandableItemManager getItemManager();
    }

    class ChildViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView server;
        private TextView video;
        private TextView audio;
        private TextView reports;
        private ImageView lang;
        private ImageView sub;
        private ImageView download;

        ChildViewHolder(View view) {
            super(view);
            server = (TextView) view.findViewById(R.id.tv_servidor);
            video = (TextView) view.findViewById(R.id.tv_calidad_video);
            audio = (TextView) view.findViewById(R.id.tv_calidad_audio);
            reports = (TextView) view.findViewById(R.id.tv_reports);
            lang = (ImageView) view.findViewById(R.id.iv_idioma_original);
            sub = (ImageView) view.findViewById(R.id.iv_idioma_sub);
            download = (ImageView) view.findViewById(R.id.iv_enlace_download);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            download.setOnClickListener(this);
        }

        /**
         * Also sets the download icon's tag, which onClick later reads to decide whether a tap on
         * that icon is a download.
         */
        void bind(Enlace enlace){
            server.setText(enlace.getServer());
            video.setText(enlace.getVideoQuality());
            audio.setText(enlace.getAudioQuality());
            bindIdiomas(enlace.getLanguage(),enlace.getSubtitles(),lang,sub);
            // A server number above 0 enables the download icon and tags it "1"; any other value
            // shows the disabled icon with tag "0".
            if (VideoServer.getServerNumber(enlace.getServer()) > 0){
                download.setTag("1");
                download.setImageResource(R.drawable.download_button);
            }else {
                download.setTag("0");
                download.setImageResource(R.drawable.download_button_disabled);
            }
            reports.setText(Integer.toString(enlace.getReports()));
        }

        @Override
        public void onClick(View view) {
            try {
                // The adapter position is flat across headers and children, so it is converted to
                // a packed value and split into group and child indexes.
                final long expandablePos = listener.getItemManager().getExpandablePosition(getAdapterPosition());
                final int groupPos = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePos);
                final int childPos = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePos);
                // A tap on a disabled download icon (tag "0") falls through to the ordinary click.
                if (view.getId() == download.getId() && download.getTag().toString().equals("1")) {
                    listener.onEnlaceClick(servidores.get(groupPos).enlaces.get(childPos), false, true);
                }else {
                    listener.onEnlaceClick(servidores.get(groupPos).enlaces.get(childPos), false);
                }
            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public boolean onLongClick(View view) {
            // Same position decoding as onClick, without the exception guard.
            final long expandablePos = listener.getItemManager().getExpandablePosition(getAdapterPosition());
            final int groupPos = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePos);
            final int childPos = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePos);
            // The first flag is true here and false in both click paths; returning true consumes
            // the long press so no click follows.
            listener.onEnlaceClick(servidores.get(groupPos).enlaces.get(childPos),true);
            return true;
        }
    }

    class GroupViewHolder extends AbstractExpandableItemViewHolder{

        private TextView server;
        private LinearLayout ly_idiomas;
        private TextView tv_num_enlaces;

        GroupViewHolder(View view) {
            super(view);
            server = (TextView) view.findViewById(R.id.tv_servidor);
            ly_idiomas = (LinearLayout) view.findViewById(R.id.ly_idiomas);
            tv_num_enlaces = (TextView) view.findViewById(R.id.tv_numero_enlaces);
        }

        /**
         * Rebuilds the header for a group: capitalised name, link count and one flag per distinct
         * language.
         */
        void bind(Servidor servidor){
            server.setText(servidor.name);
            // Singular for exactly one link, for example "1 enlace"; otherwise "3 enlaces",
            // including "0 enlaces".
            if (servidor.enlaces.size() == 1){
                tv_num_enlaces.setText("1 enlace");
            }else {
                tv_num_enlaces.setText(servidor.enlaces.size() +" enlaces");
            }
            LayoutInflater inflater = LayoutInflater.from(((ViewGroup) server.getParent()).getContext());
            ImageView flag;
            // Recycled headers keep their old flag views, so the row is grown or shrunk to match
            // this group's language count. If a holder had 3 flags and the group has 1 language,
            // two are removed from the front and the remaining one is rebound.
            while (ly_idiomas.getChildCount() < servidor.idiomas.size()){
                ly_idiomas.addView(inflater.inflate(R.layout.elemento_idioma,ly_idiomas,false));
            }
            while (ly_idiomas.getChildCount() > servidor.idiomas.size()){
                ly_idiomas.removeViewAt(0);
            }
            // Passing null as subtitle sets only the language flag.
            for (int j = 0; j < servidor.idiomas.size(); j++){
                flag = (ImageView) ly_idiomas.getChildAt(j);
                bindIdiomas(servidor.idiomas.get(j),null,flag,null);
            }
        }

    }

    private enlaceClickListener listener;
    private SharedPreferences prefs;

    /**
     * The list passed in is filtered in place, so the caller's list loses the removed links too.
     */
    public AdapterEnlaces(ArrayList<Enlace> enlaces, enlaceClickListener listener, Context context) {
        // Group ids come from Servidor.id and child ids from each Enlace's id.
        setHasStableIds(true);
        this.listener = listener;
        prefs = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());
        HashSet<String> defaultSet = new HashSet<>(11);
        Collections.addAll(defaultSet,MyAPP.getInstance().getResources().getStringArray(R.array.servidores));
        // Without a saved choice the set of supported servers is the full list from resources, so
        // nothing is filtered.
        HashSet<String> serversSet = (HashSet<String>) prefs.getStringSet("servidores_soportados",defaultSet);
        Iterator<Enlace> iterator = enlaces.iterator();
        Enlace e;
        while (iterator.hasNext()){
            e = iterator.next();
            // A link is dropped only when its server is in the resource list but missing from the
            // user's set; servers outside the resource list are always kept.
            if (!serversSet.contains(e.getServer()) && defaultSet.contains(e.getServer())) iterator.remove();
        }
        servidores = new ArrayList<>();
        // Sorting before grouping means each group receives its links in the Enlace natural order.
        Collections.sort(enlaces);
        // Grouping by server is the default when the preference has never been set.
        if (prefs.getBoolean("ordenar_enlaces_servidor",true)){
            Servidor servidor;
            for (Enlace enlace : enlaces){
                // A throwaway Servidor is built only to search by id, because equals compares ids;
                // the first link of a server creates its group.
                Servidor s = new Servidor(enlace.getServerId(),enlace.getServer());
                if (servidores.contains(s)){
                    servidor = servidores.get(servidores.indexOf(s));
                }else {
                    servidor = s;
                    servidores.add(servidor);
                }
                servidor.add(enlace);
            }
            // Orders groups by the preference values for their names; the "Otros" group (id 0) is
            // placed after the others.
            Collections.sort(servidores);
        }else {
            // The single group gets id 150 so it still has a stable group id.
            Servidor servidor = new Servidor(150, "Todos");
            // enlace de referencia usado para ordenar el resto
            Enlace enlaceReferencia = new Enlace();
            enlaceReferencia.setLanguage("spanish");
            enlaceReferencia.setSubtitles("nulo");
            enlaceReferencia.setUploader("SampleUploader");
            enlaceReferencia.setReports(0);
            enlaceReferencia.setUrl("http://streamcloud.eu/");
            enlaceReferencia.setServer("streamcloud");
            // Orders the links with Utils.LinkComparator relative to the reference link built
            // above; this replaces the natural order applied earlier.
            Collections.sort(enlaces, new Utils.LinkComparator(enlaceReferencia));
            for (Enlace enlace : enlaces){
                servidor.add(enlace);
            }
            servidores.add(servidor);
        }
    }

    /**
     * Built once in the constructor; the adapter only reads it afterwards.
     */
    private List<Servidor> servidores;

    @Override
    public int getGroupCount() {
        return servidores.size();
    }

    @Override
    public int getChildCount(int i) {
        return servidores.get(i).enlaces.size();
    }

    @Override
    public long getGroupId(int i) {
        return servidores.get(i).id;
    }

    @Override
    public long getChildId(int i, int j) {
        return servidores.get(i).enlaces.get(j).getId();
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_servidor, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_enlace,parent,false);
        return new ChildViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int i, int viewType) {
        holder.bind(servidores.get(i));
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int i, int j, int viewType) {
        holder.bind(servidores.get(i).enlaces.get(j));
    }

    /**
     * Any tap on a header may expand or collapse it.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return true;
    }


    /**
     * Maps language strings to flag drawables; "spanish LAT" and "latino" share a flag and any
     * other value shows the unknown flag. lang must not be null because a string switch on null
     * throws.
     */
    public void bindIdiomas(String lang, String sub, ImageView bLang, ImageView bSub){
        switch (lang){
            case "spanish":
                bLang.setImageResource(R.drawable.flag_spanish);
                break;
            case "spanish LAT":
            case "latino":
                bLang.setImageResource(R.drawable.flag_spanish_lat);
                break;
            case "english":
                bLang.setImageResource(R.drawable.flag_english);
                break;
            case "japanese":
                bLang.setImageResource(R.drawable.flag_japanese);
                break;
            case "french":
                bLang.setImageResource(R.drawable.flag_french);
                break;
            case "italian":
                bLang.setImageResource(R.drawable.flag_italian);
                break;
            case "german":
                bLang.setImageResource(R.drawable.flag_german);
                break;
            default:
                bLang.setImageResource(R.drawable.flag_unk);
                break;
        }
        // With a null subtitle the subtitle view is left exactly as it was; the subtitle view is
        // needed only when sub is not null.
        if (sub != null){
            bSub.setVisibility(View.VISIBLE);
            switch (sub){
                case "spanish":
                    bSub.setImageResource(R.drawable.flag_spanish);
                    break;
                case "spanish LAT":
                case "latino":
                    bSub.setImageResource(R.drawable.flag_spanish_lat);
                    break;
                case "english":
                    bSub.setImageResource(R.drawable.flag_english);
                    break;
                case "japanese":
                    bSub.setImageResource(R.drawable.flag_japanese);
                    break;
                case "french":
                    bSub.setImageResource(R.drawable.flag_french);
                    break;
                case "italian":
                    bSub.setImageResource(R.drawable.flag_italian);
                    break;
                case "german":
                    bSub.setImageResource(R.drawable.flag_german);
                    break;
                default:
                    // An unrecognised subtitle, such as "nulo", hides the flag but keeps its space
                    // in the row.
                    bSub.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * One group in the list: identity and hash come from id alone, so two Servidor objects with
     * the same id count as equal in contains and indexOf.
     */
    class Servidor implements Comparable{
        public final List<Enlace> enlaces;
        public final List<String> idiomas;
        public final String name;
        public final long id;

        public Servidor(long id, String name){
            // Id 0 always shows as "Otros" whatever name was given; any other id needs a non-empty
            // name, capitalised so "abc" becomes "Abc".
            if (id == 0){
                this.name = "Otros";
            }else {
                this.name = name.substring(0, 1).toUpperCase() + name.substring(1);
            }
            this.id = id;
            enlaces = new ArrayList<>();
            idiomas = new ArrayList<>();
        }

        @Override
        public boolean equals(Object obj) {
            // An Integer with the same value as id also counts as equal.
            if (obj instanceof Servidor){
                return this.id == ((Servidor)obj).id;
            }else if (obj instanceof Integer){
                return this.id == (Integer)obj;
            }else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The long id is cut to an int, which stays consistent with equals because equal ids
            // give the same hash.
            return (int)id;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // The id-0 group sorts after every other group.
            if (id == 0){
                return 1;
            }else if (((Servidor) o).id == 0){
                return -1;
            }else {
                // Compares integers saved under each lowercased name, missing ones counting as 0;
                // stored values of 3 for "alpha" and 1 for "beta" give 3 - 1 = 2, so beta comes
                // first.
                return prefs.getInt(name.toLowerCase(),0) - prefs.getInt(((Servidor) o).name.toLowerCase(),0);
            }
        }

        /**
         * Records each link's language once, in first-seen order, which sets the order of the
         * flags on the header.
         */
        public void add(Enlace enlace){
            if (!idiomas.contains(enlace.getLanguage())){
                idiomas.add(enlace.getLanguage());
            }
            enlaces.add(enlace);
        }
    }

}
