/*
 * Lists Progress items as clickable cards and loads each cover image through Picasso from a route
 * built by HttpRequest. When a cover loads, the holder's loading spinner is taken out of the
 * layout and the host activity's postponed enter transition is started on the next draw. For that,
 * the ContentListener's context must be an Activity. Card taps go to the listener with the
 * position and the cover image view.
 */
package com.RaltaTro.Megadede.Adaptadores;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Elementos.Progress;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows Progress items as cards: name as title, rating, year, and imgUrl as cover
 * image.
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

    /**
     * Held by reference, not copied, so changes made by the owner need a notify call.
     */
    private ArrayList<Progress> items;

    private ContentListener listener;

    public ContentAdapter(ArrayList<Progress> items, ContentListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ContentAdapter.ContentViewHolder holder, int position) {
        holder.bind( items.get( position ) );
    }

    public ArrayList<Progress> getItems() {
        return items;
    }

    public Progress getItem(int position) {
        // There is no bounds check; an out-of-range position throws.
        return items.get( position );
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // getId is used as the stable item id.
        return items.get( position ).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares a single view type.
        return 1;
    }

    @NonNull
    @Override
    public ContentAdapter.ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        v = inflater.inflate(R.layout.elemento_contenedor, parent, false);
        return new ContentViewHolder( v );
    }

    class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView ratingView;
        TextView titleView;
        TextView yearView;
        TextView typeView;
        SpinKitView loadingView;
        ImageView coverView;

        /**
         * One callback per holder, shared by every load into its cover. Either outcome removes the
         * spinner from its parent, and the getParent check makes later calls skip it once it is
         * gone.
         */
        com.squareup.picasso.Callback imageLoadCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                if (loadingView != null && loadingView.getParent() != null)
                    ((ViewGroup) loadingView.getParent()).removeView( loadingView );
                // deferTransition casts listener.getContext() to Activity on API 21 and above, so
                // a non-Activity context there throws ClassCastException.
                deferTransition( coverView, listener.getContext() );
            }

            @Override
            public void onError(Exception e) {
                if (loadingView != null && loadingView.getParent() != null)
                    ((ViewGroup) loadingView.getParent()).removeView( loadingView );
            }
        };

        private void deferTransition(final View view, final Context context) {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so each successful load starts the
                    // transition once, on the first frame in which the cover is about to draw.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((Activity) context).startPostponedEnterTransition();
                    }
                    // Returning true lets the pending frame draw.
                    return true;
                }
            });
        }

        ContentViewHolder(View v) {
            super(v);

            titleView = v.findViewById( R.id.titulo_contenedor );
            ratingView = v.findViewById( R.id.rating_contenedor );
            yearView = v.findViewById( R.id.year_contenedor );
            coverView = v.findViewById( R.id.portada_contenedor );
            loadingView = v.findViewById( R.id.cargando );
            // Only the card listens for clicks, not the whole row view.
            View card = v.findViewById( R.id.cv_contenedor );
            card.setOnClickListener( this );
        }


        void bind(Progress progress) {
            titleView.setText( progress.getName() );
            // The rating shows two decimals in the default locale: 7.5 becomes "7.50", or "7,50"
            // where the comma is the decimal separator.
            ratingView.setText(String.format("%.2f", progress.getRating()));
            // A year of 0 shows as "?".
            yearView.setText(progress.getYear() == 0 ? "?" : Integer.toString(progress.getYear()));
            // Null, empty or "error" URLs skip the load, and the loading view stays in place; the
            // cover of an earlier item is cleared and its pending load cancelled.
            if (progress.getImgUrl() != null && ! TextUtils.isEmpty( progress.getImgUrl() ) && ! progress.getImgUrl().equals( "error" )) {
                // Picasso's into cancels any earlier request for the same ImageView, so a recycled
                // holder does not receive the previous item's cover.
                Picasso.get().load( HttpRequest.route( progress.getImgUrl() ) ).into( coverView, imageLoadCallback );
            } else {
                Picasso.get().cancelRequest( coverView );
                coverView.setImageDrawable( null );
            }
            if (typeView != null) {
                String type = progress.getPageUrl().contains( "/peli/" ) ? "Película" : "Serie";
                typeView.setText( type );
            }
        }

        @Override
        public void onClick(View view) {
            // The cover is looked up under the clicked card, so it is non-null only when the
            // layout places it inside the card.
            listener.onContentClicked( getAdapterPosition(), view.findViewById( R.id.portada_contenedor ) );
        }
    }

    public interface ContentListener {
        void onContentClicked(int position, View view);
        /**
         * Supplies the Activity whose postponed enter transition is started once a cover loads.
         */
        Context getContext();
    }
}
