package com.RaltaTro.Megadede.Adaptadores;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.Servers.VideoServer;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ServerLinkAdapter extends AbstractExpandableItemAdapter<ServerLinkAdapter.ServerHolder, ServerLinkAdapter.LinkHolder>
{

    private LinkListener linkListener;
    /**
     * Filled once in the constructor. The group and child getters index straight into it.
     */
    private List<ServerGroup> serverGroups;
    /**
     * Also read by ServerGroup.compareTo while the groups are sorted.
     */
    private SharedPreferences prefs;



    public ServerLinkAdapter (ArrayList<Enlace> links, LinkListener listener, Context context)
    {
        // With stable ids on, group ids and link ids must stay unique. getGroupId returns the group id
        // and getChildId returns the link id.
        setHasStableIds(true);
        linkListener = listener;

        // Reads the app-wide default preferences through MyAPP rather than the context argument.
        prefs = PreferenceManager.getDefaultSharedPreferences(MyAPP.getInstance().getBaseContext());

        // setServ holds every server named in the resources. It is also the default for the
        // preference, so when the preference was never saved every known server counts as enabled.
        HashSet<String> setServ = new HashSet<>(11);
        Collections.addAll(setServ, MyAPP.getInstance().getResources().getStringArray(R.array.servidores));
        HashSet<String> enabledServ = (HashSet<String>) prefs.getStringSet("servidores_soportados", setServ);

        //Eliminar de la lista los enlaces de los servidores desactivados
        for (Iterator<Enlace> iterator = links.iterator(); iterator.hasNext();){
            Enlace e = iterator.next();
            // A link is removed only if its server is known and not enabled. For example, with
            // known {a, b} and enabled {a}, a link on b is removed while a link on c, which is not
            // in the resource array, is kept.
            if (!enabledServ.contains(e.getServer()) && setServ.contains(e.getServer()))
            {
                iterator.remove();
            }
        }

        serverGroups = new ArrayList<>();
        // Sorts by the links' natural order first, so inside each group the links keep that order,
        // since addLink appends.
        Collections.sort(links);

        if (prefs.getBoolean("ordenar_enlaces_servidor", true)) {

            for (Enlace link : links)
            {
                ServerGroup serverGroup = new ServerGroup(link.getServerId(), link.getServer());
                // contains and indexOf match by id through ServerGroup.equals. The new object is
                // only a probe: the group's name comes from the first link seen with that id.
                if (serverGroups.contains(serverGroup))
                {
                    serverGroup = serverGroups.get(serverGroups.indexOf(serverGroup));
                }
                else
                {
                    serverGroups.add(serverGroup);
                }
                serverGroup.addLink(link);
            }

            // Uses compareTo, which orders groups by each server's saved preference int and puts
            // id 0 last.
            Collections.sort(serverGroups);

        } else //Sin agrupar por servidor: ordenar respecto a un enlace de referencia y clasificar todos en el mismo grupo
        {
            ServerGroup serverGroup = new ServerGroup(150L, "Todos");

            // These field values are what Utils.LinkComparator compares every link against, so
            // changing them changes the order of the whole single-group list.
            Enlace backEnlace = new Enlace();
            backEnlace.setLanguage( "spanish" );
            backEnlace.setSubtitles( "nulo" );
            backEnlace.setUploader( "usuario_ejemplo" );
            backEnlace.setReports( 0 );
            backEnlace.setUrl( "http://streamcloud.eu/" );
            backEnlace.setServer( "streamcloud" );
            Collections.sort(links, new Utils.LinkComparator(backEnlace));

            for (Enlace link : links)
            {
                serverGroup.addLink(link);
            }
            serverGroups.add(serverGroup);
        }
    }

    public void setFlags (String language, String sub, ImageView imageFlag, ImageView imageSub)
    {
        // Switching on a String throws NullPointerException on null, so language must be non-null.
        // "latino" and "spanish LAT" share a drawable, and any other value gets flag_unk.
        switch (language)
        {
            // spanish, english, french, german, italian, latino, japanese
            case "spanish":
                imageFlag.setImageResource(R.drawable.flag_spanish);
                break;
            case "english":
                imageFlag.setImageResource(R.drawable.flag_english);
                break;
            case "french":
                imageFlag.setImageResource(R.drawable.flag_french);
                break;
            case "german":
                imageFlag.setImageResource(R.drawable.flag_german);
                break;
            case "italian":
                imageFlag.setImageResource(R.drawable.flag_italian);
                break;
            case "latino":
                imageFlag.setImageResource(R.drawable.flag_spanish_lat);
                break;
            case "japanese":
                imageFlag.setImageResource(R.drawable.flag_japanese);
                break;
            case "spanish LAT":
                imageFlag.setImageResource(R.drawable.flag_spanish_lat);
                break;
            default:
                imageFlag.setImageResource(R.drawable.flag_unk);
                break;
        }

        // When sub is null the subtitle view is never touched, which lets ServerHolder pass null
        // for imageSub.
        if (sub != null)
        {
            // Made visible first because a recycled row may have been left INVISIBLE by an unknown
            // subtitle earlier.
            imageSub.setVisibility(View.VISIBLE);
            switch (sub)
            {
                case "spanish":
                    imageSub.setImageResource(R.drawable.flag_spanish);
                    break;
                case "english":
                    imageSub.setImageResource(R.drawable.flag_english);
                    break;
                case "french":
                    imageSub.setImageResource(R.drawable.flag_french);
                    break;
                case "german":
                    imageSub.setImageResource(R.drawable.flag_german);
                    break;
                case "italian":
                    imageSub.setImageResource(R.drawable.flag_italian);
                    break;
                case "latino":
                    imageSub.setImageResource(R.drawable.flag_spanish_lat);
                    break;
                case "japanese":
                    imageSub.setImageResource(R.drawable.flag_japanese);
                    break;
                case "spanish LAT":
                    imageSub.setImageResource(R.drawable.flag_spanish_lat);
                    break;
                default:
                    imageSub.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getGroupCount() {
        return serverGroups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return serverGroups.get(groupPosition).links.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return serverGroups.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return serverGroups.get (groupPosition).links.get(childPosition).getId();
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(ServerHolder serverHolder, int groupPosition, int x, int y, boolean expand) {
        // Every group may always be expanded or collapsed, wherever the touch lands.
        return true;
    }

    @Override
    public ServerHolder onCreateGroupViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.elemento_servidor, viewGroup, false);
        return new ServerHolder(v);
    }

    @Override
    public LinkHolder onCreateChildViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.elemento_enlace, viewGroup, false);
        return new LinkHolder(v);
    }

    @Override
    public void onBindChildViewHolder(LinkHolder linkHolder, int groupPosition, int childPosition, int viewType) {
        linkHolder.bind (serverGroups.get (groupPosition).links.get(childPosition));
    }

    @Override
    public void onBindGroupViewHolder(ServerHolder serverHolder, int groupPosition, int viewType) {
        serverHolder.bind (serverGroups.get (groupPosition));
    }

    /**
     * Interfaz para comunicar los clicks sobre los enlaces desde los holders
     */
    public interface LinkListener
    {
        void onLinkClick(Enlace link, boolean... ops);
        RecyclerViewExpandableItemManager getPositionHelper();
    }

    class ServerHolder extends AbstractExpandableItemViewHolder
    {

        private TextView serverText;
        private TextView linkCountText;
        private LinearLayout languageLayout;

        ServerHolder(View itemView)
        {
            super(itemView);

            serverText = itemView.findViewById(R.id.tv_servidor);
            languageLayout = itemView.findViewById(R.id.ly_idiomas);
            linkCountText = itemView.findViewById(R.id.tv_numero_enlaces);

        }

        void bind (ServerGroup serverGroup)
        {
            serverText.setText(serverGroup.name);
            if (serverGroup.links.size() == 1)
            {
                linkCountText.setText("1 enlace");
            }
            else
            {
                linkCountText.setText(serverGroup.links.size() + " enlaces");
            }

            // The inflater comes from the row's parent context so the flag views get its theme.
            LayoutInflater layoutInflater = LayoutInflater.from(((ViewGroup) serverText.getParent()).getContext());

            //Se añaden las banderas correspodientes al grupo
            while (languageLayout.getChildCount() < serverGroup.languages.size())
            {
                View flagView = layoutInflater.inflate(R.layout.elemento_idioma, languageLayout, false);
                languageLayout.addView(flagView);
            }

            while (languageLayout.getChildCount () > serverGroup.languages.size())
            {
                languageLayout.removeViewAt(0);
            }

            for (int i=0; i<serverGroup.languages.size(); i++)
            {
                ImageView imageFlag = (ImageView) languageLayout.getChildAt(i);
                // Passes no subtitle, so only the flag image is set.
                setFlags(serverGroup.languages.get(i), null, imageFlag, null);
            }
        }
    }

    class LinkHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener, View.OnLongClickListener
    {

        private TextView serverText;
        private TextView videoQualityText;
        private TextView audioQualityText;
        private TextView reportsText;

        private ImageView originalFlag;
        private ImageView subFlag;
        private ImageView downloadButton;


        LinkHolder(View linkItem)
        {
            super(linkItem);

            serverText = linkItem.findViewById(R.id.tv_servidor);
            videoQualityText = linkItem.findViewById(R.id.tv_calidad_video);
            audioQualityText = linkItem.findViewById(R.id.tv_calidad_audio);
            reportsText = linkItem.findViewById(R.id.tv_reports);
            originalFlag = linkItem.findViewById(R.id.iv_idioma_original);
            subFlag = linkItem.findViewById(R.id.iv_idioma_sub);
            downloadButton = linkItem.findViewById(R.id.iv_enlace_download);

            linkItem.setOnClickListener(this);
            linkItem.setOnLongClickListener(this);
            downloadButton.setOnClickListener(this);

        }

        void bind(Enlace enlace){
            serverText.setText(enlace.getServer());
            videoQualityText.setText(enlace.getVideoQuality());
            audioQualityText.setText(enlace.getAudioQuality());
            setFlags(enlace.getLanguage(), enlace.getSubtitles(), originalFlag, subFlag);

            //Solo se habilita la descarga para los servidores que la soportan
            if (VideoServer.getServerNumber(enlace.getServer()) > 0)
            {
                downloadButton.setTag("1");
                downloadButton.setImageResource(R.drawable.download_button);
            }
            else
            {
                downloadButton.setTag("0");
                downloadButton.setImageResource(R.drawable.download_button_disabled);
            }

            reportsText.setText(Integer.toString(enlace.getReports()));
        }

        @Override
        public void onClick(View view)
        {
            //Cuando se hace click sobre un enlace de video
            try {

                // getAdapterPosition counts group rows as well as link rows. The expandable
                // manager turns it into a packed value from which the group and child indexes are
                // taken.
                long posicion = linkListener.getPositionHelper().getExpandablePosition(getAdapterPosition());
                int grupo = RecyclerViewExpandableItemManager.getPackedPositionGroup(posicion);
                int hijo = RecyclerViewExpandableItemManager.getPackedPositionChild(posicion);

                // Only an enabled download icon adds the second flag. A tap on a disabled icon is
                // handled as a normal tap on the link.
                if (view.getId() == downloadButton.getId() && downloadButton.getTag().toString().equals("1"))
                {
                    linkListener.onLinkClick(serverGroups.get(grupo).links.get(hijo), false, true);
                }
                else {
                    linkListener.onLinkClick(serverGroups.get(grupo).links.get(hijo), false);
                }
            } catch (Exception ex){
                // Any exception while looking up the position or running the callback is printed,
                // and the tap is dropped.
                ex.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            //Cuando se hace una pulsación larga sobre un enlace de video
            long posicion = linkListener.getPositionHelper().getExpandablePosition(getAdapterPosition());
            int grupo = RecyclerViewExpandableItemManager.getPackedPositionGroup(posicion);
            int hijo = RecyclerViewExpandableItemManager.getPackedPositionChild(posicion);

            // A long press sends a single true flag, unlike the tap path, which sends false first.
            linkListener.onLinkClick(serverGroups.get(grupo).links.get(hijo), true);
            // The long press is consumed, so releasing it does not also click the link.
            return true;
        }
    }

    class ServerGroup implements Comparable
    {

        /**
         * Links stay in the order they were added, which is the sorted order from the constructor.
         */
        public final List<Enlace> links;
        public final List<String> languages;
        public final String name;
        public final long id;

        public ServerGroup(long id, String name)
        {
            // Id 0 is always named "Otros". Any other name has its first letter upper-cased, for
            // example "streamcloud" becomes "Streamcloud", so it must be non-empty or substring
            // throws.
            this.name = id == 0 ? "Otros" : name.substring(0, 1).toUpperCase() + name.substring(1);
            this.id = id;
            this.links = new ArrayList<>();
            this.languages = new ArrayList<>();
        }

        public void addLink (Enlace enlace)
        {
            // Keeps each language once, in the order it was first seen. ServerHolder draws one
            // flag per entry.
            if (!languages.contains(enlace.getLanguage()))
            {
                languages.add(enlace.getLanguage());
            }
            links.add(enlace);
        }

        @Override
        public int compareTo(@NonNull Object o) {

            // Apart from the id-0 group, which sorts last, groups sort in ascending order of the
            // int saved under their lower-cased name, with 0 when it is missing. For example, a=2
            // and b=5 put a before b.
            if (id == 0) return 1; //Ordena al final el grupo de otros
            if (((ServerGroup) o).id == 0) return -1;
            return prefs.getInt(name.toLowerCase(), 0) - prefs.getInt(((ServerGroup) o).name.toLowerCase(), 0);
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends only on id, and hashCode matches it, which is what lets the
            // constructor find an existing group with a new probe object.
            if (o instanceof ServerGroup) return id == ((ServerGroup) o).id;
            else if (o instanceof Integer) return id == (int) o;
            else return false;
        }

        @Override
        public int hashCode() { return (int) id; }

    }
}
