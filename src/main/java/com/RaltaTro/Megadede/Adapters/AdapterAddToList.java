/*
 * Shows a list picker in a RecyclerView: row 0 is a fixed "new list" entry, and each later row n
 * shows the listener's SparseArray entry at index n-1. The adapter keeps no list of its own. It
 * reads listener.getArrayList() on every count, bind and click, so the host owns the data and must
 * notify the adapter after changing it. A tap on the first row goes to onNewListClicked. Toggling
 * a list's button reports that list's id through onAddClicked, with status 1 when checked or -1
 * when unchecked.
 */
package com.RaltaTro.Megadede.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.R;

public class AdapterAddToList extends RecyclerView.Adapter<AdapterAddToList.ViewHolder> {

    private listaClickListener listener;
    private Activity activity;

    public AdapterAddToList(listaClickListener listener, Activity activity){

        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the header row at position 0. Every other row is type 0, which
        // onCreateViewHolder maps to the list layout.
        return position==0? 1:0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){
            case 0: view = inflater.inflate(R.layout.elemento_add_to_list,parent,false);
                break;
            // Any type other than 0, which here means the type 1 header, gets the new-list layout.
            default:
                view = inflater.inflate(R.layout.elemento_new_list,parent,false);
                break;
        }

        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position 0 binds null, which bind never reads because it only uses the list for type 0
        // holders. Other rows shift down by one, so position 3 shows valueAt(2).
        if(position==0) holder.bind(null);
        else holder.bind(listener.getArrayList().valueAt(position-1));
    }

    @Override
    public int getItemCount() {
        // A null array still yields one row, so the new-list entry is always shown. With 4 lists
        // the count is 5.
        return listener.getArrayList()==null?1:listener.getArrayList().size()+1;
    }

    public Lista getItemWithPosition(int position){
        return listener.getArrayList().get(position);
    }

    public int getItemPosition(int id){
        // Gives the SparseArray index for a list id, which is one less than that list's adapter
        // position. indexOfKey returns a negative value when the id is absent.
        return listener.getArrayList().indexOfKey(id);
    }
    @Override
    public long getItemId(int position) {

        return listener.getArrayList().get(position).getId();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView titulo,series,pelis,following;
        ToggleButton added;
        int viewtype;
        ViewHolder(View itemView, int viewtype){
            super(itemView);
            this.viewtype = viewtype;
            // Only the list layout has these views. The header row instead registers a click
            // listener on its whole item view.
            if(viewtype==0){
                titulo = itemView.findViewById(R.id.tv_lista_nombre);
                series = itemView.findViewById(R.id.tv_lista_num_series);
                pelis = itemView.findViewById(R.id.tv_lista_num_pelis);
                following = itemView.findViewById(R.id.tv_lista_followers);
                added = itemView.findViewById(R.id.tb_added_to_list);
                // For list rows only the toggle reacts to clicks, not the rest of the row.
                added.setOnClickListener(this);
            }
            else {
                itemView.setOnClickListener(this);
            }
        }

        void bind(Lista lista){
            if(viewtype==0) {
                titulo.setText(lista.getTitle());
                series.setVisibility(View.VISIBLE);
                pelis.setVisibility(View.VISIBLE);
                // The plural text is set first and replaced when the count is 1. A count of 0
                // hides the series line.
                series.setText(lista.getSeries() + " series");
                if(lista.getSeries()==1) series.setText(lista.getSeries() + " serie");
                if(lista.getSeries()==0) series.setVisibility(View.GONE);
                pelis.setText(lista.getMovies() + " películas");
                if(lista.getMovies()==1) pelis.setText(lista.getMovies() + " película");
                // With no movies, the movie line shows an empty-list message if there are no
                // series either; otherwise it is hidden.
                if(lista.getMovies()==0){
                    if(lista.getSeries()==0) pelis.setText("Lista vacía");
                    else pelis.setVisibility(View.GONE);
                }

                following.setText(lista.getFollows() + " Seguidores");
                if(lista.getFollows()==1) following.setText(lista.getFollows() + " Seguidor");
                // Status 1 shows the toggle checked; any other status shows it unchecked.
                added.setChecked(lista.getStatus()==1);
            }
        }


        @Override
        public void onClick(View v) {
            // Header rows register their whole item view, so a clicked view of the item view's
            // class is the header; anything else is the toggle.
            if(v.getClass().equals(itemView.getClass())){
                listener.onNewListClicked();
            }
            else {
                // The toggle has already flipped when onClick runs, so checked reports 1 and
                // unchecked reports -1. Subtracting one from the adapter position skips the header
                // to reach the SparseArray index.
                int checked = added.isChecked()? 1 : -1;
                listener.onAddClicked(listener.getArrayList().valueAt(getAdapterPosition()-1).getId(),(short)checked);
            }
        }
    }
    public interface listaClickListener{
        SparseArray<Lista> getArrayList();
        void onAddClicked(long id,short status);
        void onNewListClicked();
    }
}
