/*
 * Displays a list of Aporte chapters as numbered rows, each with a title, a comment-count button
 * and a watched toggle. The adapter reads the list it was given rather than a copy, so changes
 * made by its owner show only after a notify call. Clicks on the three row views reach the
 * ChapterListener with the adapter position. A toggle click first writes the new seen flag into
 * the Aporte and rebinds the row.
 */
package com.RaltaTro.Megadede.Adaptadores;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Elementos.Aporte;

import java.util.ArrayList;

public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ChapterViewHolder> {

    private ChapterListener listener;
    private ArrayList<Aporte> chapters;



    public ChaptersAdapter (ArrayList<Aporte> list, ChapterListener listener) {
        this.chapters = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ChaptersAdapter.ChapterViewHolder holder, int position) {
        holder.bind( position );
    }

    public ArrayList<Aporte> getChapters() {
        // A null list yields a fresh empty list that is not linked to the adapter, so adding to it
        // shows nothing.
        return chapters != null ? chapters : new ArrayList<>(0);
    }

    public Aporte getItem(int position) {
        // Positions at or past the end give null instead of throwing, but a negative position
        // still reaches ArrayList.get and throws.
        return position < chapters.size() ? chapters.get( position ) : null;
    }

    @Override
    public int getItemCount() {
        return chapters == null ? 0 : chapters.size();
    }

    @Override
    public long getItemId(int position) {
        return chapters.get( position ).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position it was built for.
        return position;
    }

    @NonNull
    @Override
    public ChaptersAdapter.ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the root's layout params are resolved.
        v = inflater.inflate(R.layout.elemento_capitulo, parent, false);
        return new ChapterViewHolder(v);
    }

    class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ToggleButton watchedToggle;
        private Button commentsButton;
        private TextView titleView;

        ChapterViewHolder(View v) {
            super(v);
            // Depends on the layout shape: the root's first child holds title, comments button and
            // toggle at children 0, 1 and 2; reordering the layout breaks these casts.
            ViewGroup parent = (ViewGroup) ((ViewGroup) v).getChildAt( 0 );
            titleView = (TextView) parent.getChildAt( 0 );
            commentsButton = (Button) parent.getChildAt( 1 );
            watchedToggle = (ToggleButton) parent.getChildAt( 2 );

            titleView.setOnClickListener( this );
            commentsButton.setOnClickListener( this );
            watchedToggle.setOnClickListener( this );
        }


        void bind(int position) {
            Aporte ap = chapters.get( position );
                // Numbering is one-based: position 2 with text "X" shows "3 - X".
                titleView.setText( (position+1)+" - "+ap.getText() );
                // A seen flag of 1 means watched.
                watchedToggle.setChecked( ap.getSeen() == 1 );
                // The button's label is the comment count, so the same view serves as counter and
                // as the entry to the comments.
                commentsButton.setText( Integer.toString( ap.getCommentCount() ) );


        }

        @Override
        public void onClick(View v) {
            // The click source is told apart by exact class: TextView title, Button comments,
            // otherwise the toggle.
            if (v.getClass().equals( titleView.getClass() )) {
                listener.onChapterClicked( getAdapterPosition() );
            } else if (v.getClass().equals( commentsButton.getClass() )) {
                listener.onCommentsClicked( getAdapterPosition() );
            } else {
                // The model's seen flag is updated and the row rebound before the listener hears of
                // it with the toggle's new state.
                int checked = ((ToggleButton)v).isChecked() ? 1 : 0;
                getItem( getAdapterPosition() ).setSeen( checked );
                notifyItemChanged( getAdapterPosition() );
                listener.onWatchedChanged( getAdapterPosition(), checked == 1 );
            }
        }
    }

    /**
     * Positions come from getAdapterPosition, which reports RecyclerView.NO_POSITION (-1) while a
     * row is being removed or the data changed before a new layout.
     */
    public interface ChapterListener {
        void onChapterClicked(int position);
        void onCommentsClicked(int position);
        void onWatchedChanged(int position, boolean watched);
    }
}
