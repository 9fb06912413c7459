/*
 * Shows the user's lists in a RecyclerView and sends taps back to a ListListener, which both
 * supplies the lists and handles the actions. The adapter keeps no copy of the data: the item
 * count, each bind, each id and each click read listener.getLists() again at the moment they run.
 * ListHolder turns a Lista into Spanish count labels, with singular and plural forms and hidden
 * empty counts, and sets the follow toggle from the list's status. A tap on the toggle calls
 * setFollowing with the toggle's new state, and a tap anywhere else on the row calls
 * onListSelected.
 */
package com.RaltaTro.Megadede.Adaptadores;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.Elementos.Lista;
import com.RaltaTro.Megadede.R;

import java.util.ArrayList;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ListHolder>
{

    /**
     * Acts as both the data source and the click target, so the list it returns must match what
     * the RecyclerView was last told about, or positions will point at the wrong Lista.
     */
    private ListListener listener;

    public MediaListAdapter (ListListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ListHolder listHolder, int position)
    {
        listHolder.bind(listener.getLists().get(position));
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the view can lay out before any lists arrive. Binding
        // and getItemId are then never asked for a position.
        if(listener.getLists() == null)
        {
            return 0;
        }
        return listener.getLists().size();
    }

    @Override
    public long getItemId(int position) { return listener.getLists().get(position).getId(); }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.elemento_lista, viewGroup, false);
        return new ListHolder(v);
    }

    public interface ListListener
    {
        ArrayList<Lista> getLists ();
        void onListSelected (Lista lista);
        void setFollowing (long listId, int status);
    }

    class ListHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        TextView nameText;
        TextView seriesText;
        TextView moviesText;
        TextView followersText;
        ToggleButton followToggle;

        ListHolder(View elementoLista)
        {
            super(elementoLista);

            nameText = elementoLista.findViewById(R.id.tv_lista_nombre);
            seriesText = elementoLista.findViewById(R.id.tv_lista_num_series);
            moviesText = elementoLista.findViewById(R.id.tv_lista_num_pelis);
            followersText = elementoLista.findViewById(R.id.tv_lista_followers);
            followToggle = elementoLista.findViewById(R.id.tb_seguir_lista);

            // The row and its toggle share one onClick, which tells them apart by the clicked
            // view.
            elementoLista.setOnClickListener(this);
            followToggle.setOnClickListener(this);
        }

        @SuppressLint("SetTextI18n")
        void bind (Lista lista)
        {
            nameText.setText(lista.getTitle());
            // A recycled row may have hidden these views for an earlier list.
            seriesText.setVisibility(View.VISIBLE);
            moviesText.setVisibility(View.VISIBLE);
            followToggle.setVisibility(View.VISIBLE);
            // Sets the plural first and overwrites it for exactly one. For example, 3 gives "3
            // series", 1 gives "1 serie", and 0 hides the label.
            seriesText.setText(lista.getSeries() + " series");
            if (lista.getSeries() == 1)
            {
                seriesText.setText(lista.getSeries() + " serie");
            }
            if (lista.getSeries() == 0)
            {
                seriesText.setVisibility(View.GONE);
            }

            moviesText.setText(lista.getMovies() + " películas");
            if (lista.getMovies() == 1)
            {
                moviesText.setText(lista.getMovies() + " película");
            }
            if (lista.getMovies() == 0)
            {
                // When both counts are zero the movies label stays visible as "Lista vacía", so
                // the row is never left without a count line.
                if (lista.getSeries() == 0)
                {
                    moviesText.setText("Lista vacía");
                }
                else
                {
                    moviesText.setVisibility(View.GONE);
                }

            }

            // Followers are never hidden, so zero shows as "0 seguidores".
            followersText.setText(lista.getFollows() + " seguidores");
            if (lista.getFollows() == 1)
            {
                followersText.setText(lista.getFollows() + " seguidor");
            }

            // Only status 1 checks the toggle. Status 2 hides it with INVISIBLE, which keeps its
            // space in the layout.
            followToggle.setChecked(lista.getStatus() == 1);
            if (lista.getStatus() == 2)
            {
                followToggle.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v)
        {
            // A ToggleButton flips its checked state before click listeners run, so isChecked()
            // here is the state the user just chose.
            if (v.getClass().equals(followToggle.getClass()))
            {
                // The position is read at click time rather than bind time, so it follows rows
                // that moved after binding.
                listener.setFollowing(listener.getLists().get(getAdapterPosition()).getId(),
                        followToggle.isChecked() ? 1 : 0);
            }
            else
            {
                listener.onListSelected(listener.getLists().get(getAdapterPosition()));
            }

        }
    }
}
