/*
 * Lists the episodes of one season in a RecyclerView, each row showing a 1-based number with the
 * title, a comment count and a watched toggle. The ArrayList passed in is held by reference and
 * used for the count, the ids and binding; a null list gives zero rows. Clicks are sent by adapter
 * position to the capituloClickListener: the title goes to onCapituloClick and the comment button
 * to onComentarioClick. The toggle first stores status 1 or 0 on the Capitulo, then refreshes the
 * row, then calls onOjoClick.
 */
package com.RaltaTro.Megadede.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.RaltaTro.Megadede.Elementos.Capitulo;
import com.RaltaTro.Megadede.R;

import java.util.ArrayList;

public class AdapterCapitulos extends RecyclerView.Adapter<AdapterCapitulos.ViewHolder> {

    private ArrayList<Capitulo> temporada;

    private capituloClickListener listener;

    public AdapterCapitulos(ArrayList<Capitulo> capitulos,capituloClickListener listener){
        this.temporada = capitulos;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return temporada.get(position).getId();
    }

    public ArrayList<Capitulo> getList(){
        // Callers get an empty list instead of null, but that empty list is not stored in the
        // adapter.
        if(temporada == null) return new ArrayList<>(0);
        return temporada;
    }

    public Capitulo getItem(int i){
        // Indexes past the end give null; negative indexes are not checked.
        if(i>=temporada.size()) return null;
        return temporada.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a recycled holder only goes back to the row it
        // was created for.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.elemento_capitulo,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(temporada == null) return 0;
        return temporada.size();
    }

    public interface capituloClickListener{
        void onCapituloClick(int position);
        void onComentarioClick(int position);
        void onOjoClick(int postion, boolean isChecked);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView tvcapitulos;
        private Button comentario;
        private ToggleButton ojo;


        ViewHolder(View itemView) {
            super(itemView);

            // Views are found by child order rather than by id. The root's first child must be a
            // ViewGroup whose children 0, 1 and 2 are the title, the comment button and the
            // toggle, or these casts fail.
            ViewGroup relativeLayout = (ViewGroup) ((ViewGroup)itemView).getChildAt(0);
            tvcapitulos = (TextView) relativeLayout.getChildAt(0);
            comentario = (Button) relativeLayout.getChildAt(1);
            ojo = (ToggleButton) relativeLayout.getChildAt(2);

            tvcapitulos.setOnClickListener(this);
            comentario.setOnClickListener(this);
            ojo.setOnClickListener(this);
        }
        void bind(int i){
            Capitulo capitulo = temporada.get(i);

            // The int addition runs before string concatenation starts, so position 2 reads "3 - "
            // followed by the title.
            tvcapitulos.setText(i+1 + " - " +capitulo.getTitle());
            ojo.setChecked(capitulo.getStatus()==1);
            comentario.setText(Integer.toString(capitulo.getComentarios()));
        }

        @Override
        public void onClick(View v) {
            // The three views are told apart by their exact runtime class, so each must be of a
            // different class.
            if(v.getClass().equals(tvcapitulos.getClass()))listener.onCapituloClick(getAdapterPosition());
            else if(v.getClass().equals(comentario.getClass()))listener.onComentarioClick(getAdapterPosition());
            else {
                boolean checked = ((ToggleButton)v).isChecked();
                // The new check state is written to the model before the row is rebound, so bind
                // shows the stored status.
                getItem(getAdapterPosition()).setStatus(checked?1:0);
                notifyItemChanged(getAdapterPosition());
                listener.onOjoClick(getAdapterPosition(),false);
            }
        }


    }
}
