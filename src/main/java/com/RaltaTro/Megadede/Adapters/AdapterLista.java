/*
 * Shows user lists in a RecyclerView with their counts of series, films and followers and a toggle
 * to follow each list. The adapter keeps no data of its own: counts, binding, ids and click
 * handling all read listener.getArrayList() at the time of the call, so that list is the single
 * source of rows. Toggling the button reports the list id and the new follow state to the
 * listener; tapping the row reports the list itself.
 */
package com.RaltaTro.Megadede.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.R;

import java.util.ArrayList;

public class AdapterLista extends RecyclerView.Adapter<AdapterLista.ViewHolder>{

    public interface listaClickListener{
        void onListaClicked(Lista lista);
        void onSeguirClicked(long id, int status);
        ArrayList<Lista> getArrayList();
    }

    private listaClickListener listener;

    public AdapterLista(listaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_lista, parent, false);
        return new ViewHolder(v);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titulo;
        TextView series;
        TextView pelis;
        TextView following;
        ToggleButton seguir;

        ViewHolder(View itemView) {
            super(itemView);
            titulo = itemView.findViewById(R.id.tv_lista_nombre);
            series = itemView.findViewById(R.id.tv_lista_num_series);
            pelis = itemView.findViewById(R.id.tv_lista_num_pelis);
            following = itemView.findViewById(R.id.tv_lista_followers);
            seguir = itemView.findViewById(R.id.tb_seguir_lista);
            itemView.setOnClickListener(this);
            seguir.setOnClickListener(this);
        }

        void bind(Lista lista){
            // las vistas se reciclan: restaurar la visibilidad antes de aplicar los datos
            series.setVisibility(View.VISIBLE);
            pelis.setVisibility(View.VISIBLE);
            seguir.setVisibility(View.VISIBLE);
            titulo.setText(lista.getTitle());
            // Plural by default and singular for exactly 1, so 1 gives "1 serie" and 4 gives "4
            // series".
            series.setText(lista.getSeries() + " series");
            if (lista.getSeries() == 1){
                series.setText(lista.getSeries() + " serie");
            }
            // A zero count hides the series line entirely instead of showing "0 series".
            if (lista.getSeries() == 0){
                series.setVisibility(View.GONE);
            }
            pelis.setText(lista.getMovies() + " películas");
            if (lista.getMovies() == 1){
                pelis.setText(lista.getMovies() + " película");
            }
            // With no films and no series the films line shows "Lista vacía"; with series but no
            // films it is hidden.
            if (lista.getMovies() == 0){
                if (lista.getSeries() == 0){
                    pelis.setText("Lista vacía");
                }else {
                    pelis.setVisibility(View.GONE);
                }
            }
            following.setText(lista.getFollows() + " seguidores");
            if (lista.getFollows() == 1){
                following.setText(lista.getFollows() + " seguidor");
            }
            // Status 1 shows the toggle checked; status 2 hides it while keeping its space, and
            // any other value leaves it unchecked and visible.
            seguir.setChecked(lista.getStatus() == 1);
            if (lista.getStatus() == 2){
                seguir.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onClick(View view) {
            // Clicks are told apart by view class: only the ToggleButton has that class, so every
            // other click counts as a row click.
            if (view.getClass().equals(seguir.getClass())) {
                // A ToggleButton flips its state before the click listener runs, so this reads the
                // new state: 1 for now following, 0 for not.
                int n = seguir.isChecked() ? 1 : 0;
                listener.onSeguirClicked(listener.getArrayList().get(getAdapterPosition()).getId(),n);
            }else {
                listener.onListaClicked(listener.getArrayList().get(getAdapterPosition()));
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are taken from the listener's list on every bind.
        holder.bind(listener.getArrayList().get(position));
    }

    @Override
    public int getItemCount() {
        // A null list from the listener gives zero rows.
        return listener.getArrayList() == null ? 0 : listener.getArrayList().size();
    }

    Lista getItem(int position){
        return listener.getArrayList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return listener.getArrayList().get(position).getId();
    }
}
