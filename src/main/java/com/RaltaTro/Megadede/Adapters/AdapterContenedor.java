/*
 * Binds a list of Contenedor items to cards in a RecyclerView, each showing title, rating, year
 * and a cover loaded with Picasso. The adapter keeps the list it was given by reference and reads
 * it directly for counts, binding and ids. When a cover loads, the holder removes its loading
 * spinner and, just before the next draw, resumes the hosting activity's postponed enter
 * transition. A tap on a card goes back to the listener with the row position and that card's
 * cover view.
 */
package com.RaltaTro.Megadede.Adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.RaltaTro.Megadede.Elementos.Contenedor;
import com.RaltaTro.Megadede.R;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterContenedor extends RecyclerView.Adapter<AdapterContenedor.ViewHolder>{

    /**
     * Implemented by the screen that hosts the grid; getContext must return an Activity because
     * the transition code casts it to one.
     */
    public interface contenedorClickListener{
        void onContenedorClick(int position, View imageView);
        void cargarMasOnClick();
        Context getContext();
    }

    private ArrayList<Contenedor> contenedores;
    private contenedorClickListener listener;

    public AdapterContenedor(ArrayList<Contenedor> contenedores, contenedorClickListener listener) {
        this.contenedores = contenedores;
        this.listener = listener;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.elemento_contenedor, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView titulo;
        TextView rating;
        TextView year;
        ImageView portada;
        SpinKitView cargando;
        TextView itemType;

        /**
         * Shared by every load into this holder's cover; it only runs after Picasso finishes, so
         * it works on whichever item the holder shows at that moment.
         */
        Callback picassoCallback = new Callback(){
            @Override
            public void onSuccess() {
                // The spinner is taken out of the layout rather than hidden, so once removed,
                // later binds of this holder find no parent and skip this step.
                if (cargando != null && cargando.getParent() != null){
                    ((ViewGroup)cargando.getParent()).removeView(cargando);
                }
                // The transition is resumed only after a successful load; on error the spinner is
                // removed but no transition is started.
                scheduleStartPostponedTransition(portada, listener.getContext());
            }

            @Override
            public void onError(Exception e) {
                if (cargando != null && cargando.getParent() != null){
                    ((ViewGroup) cargando.getParent()).removeView(cargando);
                }
            }
        };

        ViewHolder(View itemView) {
            super(itemView);
            titulo = itemView.findViewById(R.id.titulo_contenedor);
            rating = itemView.findViewById(R.id.rating_contenedor);
            year = itemView.findViewById(R.id.year_contenedor);
            portada = itemView.findViewById(R.id.portada_contenedor);
            cargando = itemView.findViewById(R.id.cargando);
            View v = itemView.findViewById(R.id.cv_contenedor);
            v.setOnClickListener(this);
        }

        /**
         * Called for each bind, so every field is overwritten to clear what a recycled holder
         * showed before.
         */
        void bind(Contenedor contenedor){
            titulo.setText(contenedor.getTitle());
            // Uses the default locale, so a rating of 7.456 shows as "7.46", or "7,46" in locales
            // with a decimal comma.
            rating.setText(String.format("%.2f",contenedor.getRating()));
            // A year of 0 is treated as unknown and shown as "?".
            if (contenedor.getYear() == 0){
                year.setText("?");
            }else {
                year.setText(Integer.toString(contenedor.getYear()));
            }
            // Null, empty and the literal "error" all count as no image.
            if (!(contenedor.getImgurl() == null || TextUtils.isEmpty(contenedor.getImgurl()) || contenedor.getImgurl().equals("error"))){
                Picasso.get()
                        .load(contenedor.getImgurl())
                        .into(portada,picassoCallback);
            }else {
                // Cancelling first stops a request still pending from an earlier bind from filling
                // this recycled view after it has been cleared.
                Picasso.get().cancelRequest(portada);
                portada.setImageDrawable(null);
            }
            if (itemType != null){
                // Any url containing "/peli/" is labelled a film; every other url is labelled a
                // series.
                String contenido = contenedor.getUrl().contains("/peli/") ? "Película" : "Serie";
                itemType.setText(contenido);

            }
        }

        /**
         * Waits for the cover's next layout pass so the activity's transition starts once the
         * shared image is ready to draw.
         */
        private void scheduleStartPostponedTransition(final View sharedElement, final Context context) {
            sharedElement.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removing itself first makes the listener fire once per scheduled
                            // call rather than on every later frame.
                            sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Postponed enter transitions only exist from Lollipop on; on older
                            // versions the pre-draw callback does nothing.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                ((Activity) context).startPostponedEnterTransition();
                            }
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
        }

        @Override
        public void onClick(View view) {
            // The cover is looked up inside the clicked card, so the listener gets the image that
            // belongs to that row for the shared-element transition.
            listener.onContenedorClick(getAdapterPosition(),view.findViewById(R.id.portada_contenedor));
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(contenedores.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid rather than an exception.
        return contenedores == null ? 0 : contenedores.size();
    }

    public ArrayList<Contenedor> getArrayList(){
        return contenedores;
    }

    public Contenedor getItem(int position){
        return contenedores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contenedores.get(position).getId();
    }

    final private int VIEWTYPE_CONTENEDOR = 1;
    final private int VIEWTYPE_NOCONTENT = 0;

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so the view type is always 1.
        return VIEWTYPE_CONTENEDOR;
    }

}
