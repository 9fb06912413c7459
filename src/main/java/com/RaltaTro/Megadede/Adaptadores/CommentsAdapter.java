/*
 * Shows a flat list of comments in which replies follow their top-level comment and an inline
 * reply box can sit as a row of its own. Each Comment's type picks both the view type and the
 * layout, and the holder's constructor sets up either the text views or the reply input to match.
 * A tap on a comment expands its clipped text with an animation, and only when the text is already
 * fully visible does the tap reach the CommentsListener. The send button passes the typed text and
 * its position. The find methods let the owner locate the bounds of a comment thread in the list.
 */
package com.RaltaTro.Megadede.Adaptadores;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.Elementos.Comment;

import java.util.ArrayList;

/**
 * View type comes from Comment.getType(): 0 top-level comment, 1 reply, 2 reply input that
 * expands open, 3 the same input without the animation.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private CommentsListener listener;
    private ArrayList<Comment> comments;
    /**
     * Target height in pixels for the reply box's open animation. It is read when a type-2 holder
     * is built, so setNewCommentHeight must be called before that row is created; with the default
     * 0 the box animates from 0 to 0.
     */
    private int newCommentHeight = 0;

    public CommentsAdapter (ArrayList<Comment> list, CommentsListener listener) {
        this.comments = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CommentsAdapter.CommentViewHolder holder, int position) {
        // The holder's own view type is passed, which matches the type its layout was inflated
        // for.
        holder.bind( getItem( position ), holder.getItemViewType() );
    }

    public ArrayList<Comment> getComments () {
        // The live list is returned, so edits by the caller must be followed by a notify call.
        return comments;
    }

    /**
     * Find the Comment of level 0 that is shown after the array.indexof position specified
     * @param position the position in the comments adapter
     * @return the position in the comments adapter, or the size of the list if there is none
     */
    public int findNextTopLevel(int position) {
        // With types [0,1,0,1], position 0 returns 2 and position 2 returns 4, the list size; the
        // last position returns the size at once.
        if (position == comments.size() -1) return comments.size();
        for (int i = position+1; i < comments.size(); i++) {
            if (getItem( i ).getType() == 0) {
                return i;
            }
        }
        return comments.size();
    }

    /**
     * Find the Comment of level 0 that is put before array.indexof position specified.
     * @param position the position in the comments adapter
     * @return the position in the comments adapter
     */
    public int findPreviousTopLevel(int position) {
        // Positions of 0 and below come back unchanged.
        if (position <= 0) return position;
        // The walk starts at position itself, so a top-level position returns itself. With types
        // [0,1,1], position 2 returns 0, and when no type-0 comment is found the result is 0.
        for (int i = position; i >= 0; i--) {
            if (getItem( i ).getType() == 0) {
                position = i;
                break;
            }
            position = 0;
        }
        return position;
    }

    public Comment getItem(int pos) {
        return comments.size() < pos-1 ? (pos == 0 ? null : comments.get( comments.size()-1 )): comments.get( pos );
    }

    @Override
    public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem( position ).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The Comment's type is the view type; onCreateViewHolder sends every value other than 0
        // and 1 to the reply-input layout.
        return getItem( position ).getType();
    }

    public void setNewCommentHeight(int height) {
        newCommentHeight = height;
    }

    @NonNull
    @Override
    public CommentsAdapter.CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int resource;
        switch (viewType) {
            case 0: resource = R.layout.elemento_comentario_wall;
                break;
            case 1: resource = R.layout.elemento_comentario_subcomment;
                break;
            case 2: resource = R.layout.elemento_comentario_new;
                break;
            // Type 3 lands here and shares the reply-input layout; in the holder it differs from
            // type 2 only by skipping the open animation.
            default: resource = R.layout.elemento_comentario_new;
                break;
        }
        v = inflater.inflate(resource, parent, false);
        return new CommentViewHolder(v, viewType);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView userView;
        TextView textView;
        TextView timeView;
        EditText replyInput;
        Button sendButton;
        /**
         * The layout's line limit, saved so bind can restore it after a tap expanded the text.
         */
        int maxLines;

        CommentViewHolder(View v, int viewType) {
            super(v);

            // The animation runs when the holder is created, not on later rebinds: height 0 to
            // newCommentHeight over 300 ms.
            if (viewType == 2 || viewType == 3) {
                if (viewType == 2) {
                    ExpandAnimation anim = new ExpandAnimation( v );
                    anim.setHeightRange(0, newCommentHeight);
                    anim.setDuration( 300 );
                    v.startAnimation( anim );
                }
                // Reply rows leave the comment text views null and comment rows leave replyInput
                // and sendButton null; onClick tells the two kinds apart by whether sendButton is
                // null.
                replyInput = v.findViewById( R.id.et_com_text );
                sendButton = v.findViewById( R.id.bt_com_send );
                sendButton.setOnClickListener( this );
            } else {
                userView = v.findViewById( R.id.tv_comentario_user );
                textView = v.findViewById( R.id.tv_comentario_texto );
                timeView = v.findViewById( R.id.tv_comentario_time );
                maxLines = textView.getMaxLines();
                // For comments the whole row is clickable, while reply rows respond only to the
                // send button.
                v.setOnClickListener( this );
            }
        }

        void bind(Comment c, int viewType) {
            if (viewType != 2 && viewType != 3) { // If not a new comment
                // A tap on an earlier comment of a recycled row fixed its height and line limit.
                textView.setMinHeight( 0 );
                textView.setMaxLines( maxLines );
                // The comment arrives as HTML and is turned into plain text, without styling
                // spans, before it is compared and shown.
                String string = Html.fromHtml( c.getComment() ).toString();
                // A fixed marker text stands for a deleted comment, which is shown in italics with
                // a placeholder message instead.
                if (string.equals( "$%& no se encuentra &%$" )) {
                    textView.setTypeface( textView.getTypeface(), Typeface.ITALIC );
                    string = "Este comentario ha sido borrado";
                } else textView.setTypeface( Typeface.create( textView.getTypeface(), Typeface.NORMAL ), Typeface.NORMAL );
                textView.setText( string );
                userView.setText(c.getUser() );
                timeView.setText( c.getDate() );
            }
        }

        @Override
        public void onClick(View view) {
            if (sendButton != null) {
                // The text is passed as typed; the input is not cleared here.
                listener.onReplySent(replyInput.getText().toString(), getAdapterPosition());
            } else {
                // The current clipped height is pinned, the line limit is lifted, and the view is
                // measured at its current width with unbounded height to learn the full text
                // height.
                int initialHeight = textView.getMeasuredHeight();
                textView.setHeight(initialHeight);
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.measure( View.MeasureSpec.makeMeasureSpec(textView.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec( ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED ) );
                int finalHeight = textView.getMeasuredHeight();

                // Equal heights mean nothing was clipped, for example a two-line comment under a
                // five-line limit, so the tap counts as a selection of the comment. Otherwise the
                // "height" property is animated through TextView.setHeight, leaving a fixed height
                // and no line limit until the next bind resets them.
                if (finalHeight == initialHeight) {
                    listener.onCommentClicked( getAdapterPosition() );
                } else
                    ObjectAnimator.ofInt(textView, "height", initialHeight, finalHeight).setDuration( 250 ).start();
            }
        }
    }

    public interface CommentsListener {
        void onCommentClicked(int position);
        /**
         * The position is the reply row's adapter position, and it may be NO_POSITION while the
         * list is changing.
         */
        void onReplySent(String text, int position);
    }
}
