/*
 * Loads a remote image into an ImageView with Picasso and afterwards removes the loading view with
 * id cargando from the image's parent. A failed load is retried once: tries starts at 1, so the
 * first error reloads, and the second error just removes the indicator.
 */
package com.RaltaTro.Megadede.network;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.RaltaTro.Megadede.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageLoader {
    Activity actividad;
    private ImageView imageView;
    private int tries = 1;

    /**
     * The image is looked up in vista when given, otherwise in the activity's layout; if the id is
     * not found, imageView stays null and loadImage does nothing.
     */
    public ImageLoader(Activity actividad, View vista, int IDImagen){
        if(vista != null)
            this.imageView = vista.findViewById(IDImagen);
        else
            this.imageView = actividad.findViewById(IDImagen);
        this.actividad = actividad;
    }

    public void loadImage(final String Url) {
        if(Url!=null){
            if(!Url.equals("")){
                if(!Url.isEmpty()){
                    if (imageView != null) {
                        Picasso.get().load(HttpRequest.route(Url)).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                deleteLoading();
                            }

                            @Override
                            public void onError(Exception e) {
                                // tries is raised after the reload is started, so the next failure
                                // sees 2 and stops retrying.
                                if(tries < 2){
                                    loadImage(Url);
                                    tries++;
                                } else {
                                    deleteLoading();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    public void deleteLoading(){
        // The loading indicator must be a sibling of the image, and the parent is cast to
        // ViewGroup to remove it.
        View cargando = ((View)imageView.getParent()).findViewById(R.id.cargando);
        if(cargando!=null){
            ((ViewGroup)imageView.getParent()).removeView(cargando);
        }
    }

}
