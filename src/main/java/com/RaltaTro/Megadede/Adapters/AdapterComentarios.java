/*
 * Shows a comment thread in a RecyclerView, where each Comment's type picks its row: 0 for a wall
 * comment, 1 for a reply and 2 for the input row used to write a new comment. Comment rows show
 * user, text and date. Tapping one expands its text if truncated, and otherwise forwards the tap
 * as onComentarioClick. The input row sends its typed text and adapter position through
 * onBotonClick. getNextCommentPosition and getWallCommentPosition walk the list by type to find
 * the wall comment after or before an index. setNewCommentHeight should be called before an input
 * row is created, because that height is the target of its opening animation.
 */
package com.RaltaTro.Megadede.Adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.Elementos.Comment;
import com.RaltaTro.Megadede.R;

import java.util.ArrayList;

public class AdapterComentarios extends RecyclerView.Adapter<AdapterComentarios.ViewHolder> {

    private ArrayList<Comment> comentarios;
    private comentarioClickListener listener;

    /**
     * Target height in pixels for the input row's grow animation. While it is 0, the animation
     * runs from 0 to 0.
     */
    private int makeCommentHeight = 0;

    public AdapterComentarios(ArrayList<Comment> comentarios, comentarioClickListener listener){
        this.comentarios = comentarios;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The Comment's own type is used as the view type, so the list alone decides which layout
        // each row gets.
        return comentarios.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType){
            case 0:
                view = inflater.inflate(R.layout.elemento_comentario_wall,parent,false);
                break;
            case 1:
                view = inflater.inflate(R.layout.elemento_comentario_subcomment,parent,false);
                break;
            case 2:
                view = inflater.inflate(R.layout.elemento_comentario_new,parent,false);
                break;
                // Only types 0, 1 and 2 have a layout here.
                default:
                    return null;
        }
        return new ViewHolder(view, viewType);
    }
    private static int convDpToPx(Context context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.bind(comentarios.get(position),holder.getItemViewType());
    }

    @Override
    public int getItemCount() {
        if(comentarios==null) return 0;
        return comentarios.size();
    }
    public ArrayList<Comment> getArrayList(){
        return comentarios;
    }
    public Comment getItem(int i){
        return comentarios.get(i-1);
    }

    @Override
    public long getItemId(int position) {
        return comentarios.get(position).getId();
    }

    public void setNewCommentHeight(int height){
        makeCommentHeight = height;
    }
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView usuario,texto,fecha;
        EditText comentario_input;
        Button boton;
        int maxLines;

        ViewHolder(View itemView, int type) {
            super(itemView);
            // Input rows hold an edit box and a send button. Type 2 also plays a 300 ms grow
            // animation from 0 to the height given by setNewCommentHeight.
            if(type==2 || type == 3){
                if(type == 2){
                    ExpandAnimation animation = new ExpandAnimation(itemView);
                    animation.setHeightRange(0,makeCommentHeight);
                    animation.setDuration(300);
                    itemView.startAnimation(animation);
                }
                comentario_input = itemView.findViewById(R.id.et_com_text);
                boton = itemView.findViewById(R.id.bt_com_send);
                boton.setOnClickListener(this);
            }
            else {
                usuario = itemView.findViewById(R.id.tv_comentario_user);
                texto = itemView.findViewById(R.id.tv_comentario_texto);
                fecha = itemView.findViewById(R.id.tv_comentario_time);
                // The layout's line limit is saved so that bind can restore it after a tap has
                // lifted it.
                maxLines = texto.getMaxLines();
                itemView.setOnClickListener(this);
            }
        }

        void bind(Comment comentario,int type){
            // Input rows have no Comment fields to show.
            if(type==2 || type == 3) return;
            // A tap on an earlier comment of a recycled row fixed its height and line limit.
            texto.setMinHeight(0);
            texto.setMaxLines(maxLines);
            String commentText = Html.fromHtml(comentario.getComment()).toString();
            // A fixed marker string in the comment body is replaced by a deleted-comment notice in
            // italics.
            if(commentText.equals("$%& no se encuentra &%$")){
                commentText = "Este comentario ha sido borrado";
                texto.setTypeface(texto.getTypeface(),Typeface.ITALIC);
            }
            else texto.setTypeface(Typeface.create(texto.getTypeface(),Typeface.NORMAL),Typeface.NORMAL);
            texto.setText(commentText);
            usuario.setText(comentario.getUser());
            fecha.setText(comentario.getDate());
        }


        @Override
        public void onClick(View v) {
            // Only input rows have a button, so its presence tells which kind of row was tapped.
            if(boton!=null){
                String commentext = comentario_input.getText().toString();
                listener.onBotonClick(commentext,getAdapterPosition());
            }
            else {
                // Expand the text if it was truncated, otherwise forward the click
                int currentHeight = texto.getMeasuredHeight();
                // The current height is fixed before the line limit is lifted, so the view does
                // not jump to full size before the animation runs.
                texto.setHeight(currentHeight);
                texto.setMaxLines(Integer.MAX_VALUE);
                // Measuring at the current exact width with an unspecified height gives the height
                // of the full, unlimited text.
                texto.measure(View.MeasureSpec.makeMeasureSpec(texto.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT,View.MeasureSpec.UNSPECIFIED));
                int newHeight = texto.getMeasuredHeight();

                // Equal heights mean nothing was hidden, so the tap is passed on. For example, 3
                // lines of text under a 5-line limit measure the same and go to onComentarioClick.
                if(newHeight==currentHeight) listener.onComentarioClick(getAdapterPosition());
                else {
                    // Animates the "height" property, through setHeight, from the old height to
                    // the full height over 250 ms. The fixed height and lifted line limit stay
                    // until bind resets them.
                    ObjectAnimator animator = ObjectAnimator.ofInt(texto,"height",currentHeight,newHeight);
                    animator.setDuration(250);
                    animator.start();
                }

            }

        }
    }
    /**
     * Returns the index of the next wall comment after index, or the list size when none follows.
     * With types [0,1,1,0], index 0 gives 3 and index 3 gives 4.
     */
    public int getNextCommentPosition(int index){
        if(index==comentarios.size()-1) return comentarios.size();
        for(int i = index+1;i<comentarios.size();i++){
            if(comentarios.get(i).getType()==0) return i;
        }
        return comentarios.size();
    }
    /**
     * Walks back from index, including index itself, to the nearest wall comment. An index of 0 or
     * below is returned as is, and 0 is returned if none is found. With types [0,1,1,0], index 2
     * gives 0.
     */
    public int getWallCommentPosition(int index){
        if(index<=0) return index;
        for(int i = index;i>=0;i--){
            if(comentarios.get(i).getType()==0) return i;
        }
        return 0;
    }


    public interface comentarioClickListener{
        void onComentarioClick(int position);
        void onBotonClick(String comment,int position);
    }
}
