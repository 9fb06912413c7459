/*
 * Shows the details of one title, taken from the hosting ActividadContenido's info array: text
 * fields, a rating bar, covers, an IMDB link, an add-to-list button and a spinner for marking the
 * title. onCreateView inflates the layout, shows the static cached cover at once, and releases the
 * activity's postponed enter transition on the cover's first draw. It fills in the rest through
 * display_content only when the activity reports its data as loaded. The mark spinner uses
 * AdapterSpinner and sends each change through Utils.markContent, and guests see neither the
 * spinner nor the add-to-list button.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.network.ImageLoader;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FragmentoInformacion extends Fragment {

    /**
     * Static cover bitmap shared by all instances; when set, it is drawn before any image loads.
     */
    public static Bitmap bmp = null;
    private View rootView;
    private ActividadContenido actividad;
    /**
     * A value of 1 picks the movie arrays for the mark spinner, and any other value picks the
     * series arrays.
     */
    private int tipo;

    public static FragmentoInformacion newInstance(int tipo){
        FragmentoInformacion fragmento = new FragmentoInformacion();
        Bundle args = new Bundle();
        args.putInt("tipo", tipo);
        fragmento.setArguments(args);
        return fragmento;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        actividad = (ActividadContenido) getActivity();
        tipo = getArguments().getInt("tipo");

        rootView = inflater.inflate(R.layout.fragmento_informacion, container, false);


        if(bmp != null)
            ((ImageView)rootView.findViewById(R.id.iv_LogoCover)).setImageBitmap(bmp);

        // The listener removes itself on the first pre-draw, so the postponed transition starts
        // only once, and returning true lets that frame draw.
        rootView.findViewById(R.id.iv_LogoCover).getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        rootView.findViewById(R.id.iv_LogoCover).getViewTreeObserver().removeOnPreDrawListener( this );
                        getActivity().supportStartPostponedEnterTransition();
                        return true;
                    }
                });


        // Needs both the activity's loaded flag and a non-null info; otherwise the views keep
        // their layout state.
        if(actividad.loaded && actividad.info != null)
            display_content();

        return rootView;
    }
    /**
     * The URL comes from the view's tag, which display_content sets from info[8]. A chooser opens
     * only if some activity handles the intent; otherwise a toast is shown. The analytics event is
     * logged either way, with the title as its value.
     */
    public void open_imdb_web(View view){
        String url = view.getTag().toString();
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0)
            startActivity(Intent.createChooser(intent,"Completar accion usando"));
        else
            Toast.makeText(getContext(), "No puedes abrir este enlace con ninguna aplicación", Toast.LENGTH_SHORT).show();

        //Firebase analytics
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.ITEM_NAME, "IMDB");
        param.putString(FirebaseAnalytics.Param.VALUE, actividad.info[0]);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, param);
    }
    /**
     * Expects info to hold at least 11 entries: 0 title, 2 rating, 3 duration, 4 year, 5 synopsis,
     * 7 current mark, 8 IMDB URL, and 9 and 10 image URLs. Indexes 1 and 6 are not read here.
     */
    public void display_content(){
        ((TextView)rootView.findViewById(R.id.tv_titulo)).setText(actividad.info[0]);
        ((TextView)rootView.findViewById(R.id.tv_estrellas)).setText(actividad.info[2]);
        ((TextView)rootView.findViewById(R.id.tv_duracion)).setText(actividad.info[3]);
        ((TextView)rootView.findViewById(R.id.tv_year)).setText(actividad.info[4]);
        ((TextView)rootView.findViewById(R.id.tv_sinopsis)).setText(actividad.info[5]);
        RatingBar rb = (RatingBar) rootView.findViewById(R.id.rb_estrellas);
        rb.setVisibility(View.VISIBLE);
        rb.setStepSize(0.01f);//Paso mínimo del rating bar = 0.01
        // The rating string is halved to fit five stars, so "7.4" gives 3.7. Text that isn't a
        // number throws NumberFormatException.
        rb.setRating(Float.parseFloat(actividad.info[2])/2);//Puntuacion máxima = 5.0
        rootView.findViewById(R.id.iv_imdb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_imdb_web(view);
            }
        });
        rootView.findViewById(R.id.cv_addToList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = actividad.getSupportFragmentManager().beginTransaction();
                // The list dialog gets the activity's content id, type and token, and each click
                // shows it through a fresh transaction.
                FragmentoDialogoListas menu_listas =  FragmentoDialogoListas.newInstance(actividad.content_id, actividad.tipo, actividad.token);
                menu_listas.show(ft,"addToList");
            }
        });


        //IMDB
        rootView.findViewById(R.id.iv_imdb).setTag(actividad.info[8]);
        rootView.findViewById(R.id.iv_imdb).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_imdb_informacion).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tv_imdb_trailer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);


        // The big cover loads from info[9] and the logo from info[10].
        new ImageLoader(getActivity(), rootView, R.id.iv_BigCover).loadImage(actividad.info[9]);
        new ImageLoader(getActivity(), rootView, R.id.iv_LogoCover).loadImage(actividad.info[10]);

        //SPINNER
        int pos;
        String[] spinnerText;
        String[] contentArray;
        if(tipo == 1){
            spinnerText = ((getResources().getStringArray(R.array.marcar_como_peli)));
            contentArray = ((getResources().getStringArray(R.array.marcar_como_peli_name)));//array con los nombres de las opciones de marcar
            int[] imgs_array = {R.drawable.marcar_pendiente, R.drawable.marcar_vista, R.drawable.marcar_favorita, R.drawable.marcar_nada};
            // The default selection is the last entry, whose closed-spinner icon becomes
            // marcar_null. A name matching info[7] overrides it, and with duplicates the last
            // match wins.
            pos = 3;
            AdapterSpinner adapter = new AdapterSpinner(getActivity(), spinnerText, imgs_array);
            Spinner spinner =  rootView.findViewById(R.id.marcar_como);
            spinner.setAdapter(adapter);
            //Establecemos el item correspondiente
            for (int i = 0; i < contentArray.length; i++) {
                if (contentArray[i].equals(actividad.info[7]))
                    pos = i;
            }
            spinner.setSelection(pos,false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A content id of 0 skips the call, so the spinner still moves but nothing is
                    // marked.
                    if(actividad.content_id != 0) {
                        // In this branch tipo is 1, so the test always takes the movie names, the
                        // same array used to place the selection.
                        String marcar = (tipo == 0 ? getResources().getStringArray(R.array.marcar_como_serie_name)[position] : getResources().getStringArray(R.array.marcar_como_peli_name)[position]);
                        Utils.markContent(marcar, tipo, actividad.content_id, actividad.token);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else {
            spinnerText = ((getResources().getStringArray(R.array.marcar_como_serie)));
            contentArray = ((getResources().getStringArray(R.array.marcar_como_serie_name)));  //array con los nombres de las opciones de marcar
            // Five icons in the order of the series strings. The icon and text arrays must match
            // in length and order, because the adapter indexes both by position.
            int[] imgs_array = {R.drawable.marcar_pendiente, R.drawable.marcar_siguiendo, R.drawable.marcar_vista, R.drawable.marcar_favorita, R.drawable.marcar_nada};
            pos = 4;
            AdapterSpinner adapter = new AdapterSpinner(getActivity(), spinnerText, imgs_array);

            Spinner spinner =  rootView.findViewById(R.id.marcar_como);
            spinner.setAdapter(adapter);

            for (int i = 0; i < contentArray.length; i++) {
                if (contentArray[i].equals(actividad.info[7]))
                    pos = i;
            }
            spinner.setSelection(pos,false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(actividad.content_id != 0) {
                        // Here tipo is never 1, so the series names are always used.
                        String marcar = (tipo != 1 ? getResources().getStringArray(R.array.marcar_como_serie_name)[position] : getResources().getStringArray(R.array.marcar_como_peli_name)[position]);
                        Utils.markContent(marcar, tipo, actividad.content_id, actividad.token);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Guests lose the marking spinner and the add-to-list button, and other users get them
        // back. The state therefore follows the current user each time the content is displayed.
        if(((MyAPP)actividad.getApplication()).getUserData().isGuest()){
            rootView.findViewById(R.id.marcar_como).setVisibility(View.GONE);
            rootView.findViewById(R.id.cv_addToList).setVisibility(View.GONE);
        }
        else{
            rootView.findViewById(R.id.marcar_como).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cv_addToList).setVisibility(View.VISIBLE);
        }

    }
    /**
     * Spinner adapter that pairs each text with an icon by position: the open list shows both,
     * while the closed spinner shows only the icon.
     */
    public class AdapterSpinner extends ArrayAdapter<String> {

        private String [] contentArray;
        private int[]     imageArray;
        private Context   ctx;
        private boolean canmark = false;

        public AdapterSpinner(Context context,String [] content, int[] images){
            // The layout and text view id let the base ArrayAdapter bind text itself, though both
            // overrides below build their own views.
            super(context,R.layout.elemento_spinner, R.id.tv_elemnto_spinner,content);
            this.ctx = context;
            this.contentArray = content;
            this.imageArray = images;
        }
        public void canMark() {
            this.canmark = true;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated on every call, and convertView isn't reused.
            convertView = inflater.inflate(R.layout.elemento_spinner, parent, false);
            TextView textView =  convertView.findViewById(R.id.tv_elemnto_spinner);
            textView.setText(contentArray[position]);
            ImageView imageView =  convertView.findViewById(R.id.iv_elemnto_spinner);
            imageView.setImageResource(imageArray[position]);
            return convertView;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.elemento_spinner, parent, false);
            ImageView imageView =  convertView.findViewById(R.id.iv_elemnto_spinner);
            // The entry with the marcar_nada icon shows marcar_null instead when it is the closed
            // spinner's selection, and its text is hidden there.
            if(imageArray[position] == R.drawable.marcar_nada)
                imageView.setImageResource(R.drawable.marcar_null);
            else
                imageView.setImageResource(imageArray[position]);

            convertView.findViewById(R.id.tv_elemnto_spinner).setVisibility(View.GONE);
            return convertView;
        }
    }
}
