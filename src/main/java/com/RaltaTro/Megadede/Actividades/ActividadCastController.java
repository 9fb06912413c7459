/*
 * Expanded Cast controller screen whose options menu adds a media route button, showing a short
 * error toast instead when Cast setup throws.
 */
package com.RaltaTro.Megadede.Actividades;

import android.view.Menu;
import android.widget.Toast;

import com.RaltaTro.Megadede.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class ActividadCastController extends ExpandedControllerActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // A RuntimeException from getting the CastContext or setting up the button is caught, and
        // the method still returns true.
        try{
            CastContext.getSharedInstance(this);
            getMenuInflater().inflate(R.menu.chromecast, menu);
            CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_item_main);
        }catch (RuntimeException e){
            Toast.makeText(this,"Ha ocurrido un error al iniciar la transmision",Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
