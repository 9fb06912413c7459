package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monthly calendar grid. It loads the shown month's events from the server and marks each day with
 * one coloured block per show, plus a colour legend.
 */
public class FragmentoCalendario extends Fragment
{
    /**
     * 100 and 0 mean "not set yet"; getDates replaces them with the current month and year.
     */
    private int month = 100;
    private int year = 0;
    /**
     * Monday = 1 through Sunday = 7.
     */
    public int primer_dia_de_semana;
    public int numero_dias_de_mes;
    public String fecha_texto;
    private long primer_dia;
    private long ultimo_dia;
    private long ahora;
    private AsyncTask async;
    private View.OnLayoutChangeListener lcl;
    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View x =  inflater.inflate(R.layout.fragmento_calendario, container,false);
        rootview = x;
        getArguments();
        refreshCalendar();
        x.findViewById(R.id.tv_calendario_bajar_mes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stepping back from January gives December of the previous year.
                month--;
                if (month == -1) {
                    year--;
                    month = 11;
                }
                refreshCalendar();
            }
        });
        x.findViewById(R.id.tv_calendario_subir_mes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stepping forward from December gives January of the next year.
                month++;
                if (month == 12) {
                    year++;
                    month = 0;
                }
                refreshCalendar();
            }
        });
        return x;
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        async.cancel(true);
    }
    /**
     * Cancelling the previous task stops its onPostExecute from running, so a late reply for
     * another month never fills the grid. The arrows stay hidden until the new grid's layout
     * listener, or a failed load, shows them.
     */
    private void refreshCalendar()
    {
        getDates(); //Get the first and last day of month.
        if (async != null)
        {
            async.cancel(true);
        }
        // Parameters are first day, last day and now, in milliseconds. Only the first two are read
        // by the task.
        async = new GetCalendar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, primer_dia, ultimo_dia, ahora);
        Animation zoomout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        rootview.findViewById(R.id.ll_calendario_animar).startAnimation(zoomout);
        rootview.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.GONE);
        rootview.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.GONE);
        if (lcl != null)
            rootview.findViewById(R.id.gv_calendario).removeOnLayoutChangeListener(lcl);
    }

    public void getDates()
    {
        Calendar date = Calendar.getInstance(); //Fecha de hoy.
        // Fixed on the first call only.
        if (ahora == 0)
            ahora = date.getTimeInMillis();
        if (month == 100) //Poniendo 100 sabremos si ya tiene valor o no.
            month = date.get(Calendar.MONTH);
        if (year == 0)
            year = date.get(Calendar.YEAR);

        // Only the date is set, so the time of day stays the current clock time; the last day
        // below is set to its last second.
        date.set(year, month, 1);
        primer_dia = date.getTimeInMillis();
        // Calendar gives Sunday = 1 … Saturday = 7; minus one turns Monday into 1 and Sunday into
        // 0, mapped to 7. A Wednesday gives 4 - 1 = 3.
        primer_dia_de_semana =  (date.get(Calendar.DAY_OF_WEEK) - 1); //Lunes = 1, el domingo pasa a ser 7.
        if (primer_dia_de_semana == 0)
            primer_dia_de_semana = 7;

        //Ahora calculamos el ultimo dia del mes.
        date.set(year, month, date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        ultimo_dia = date.getTimeInMillis();

        // For example, 28 for February in a non-leap year, 31 for March.
        numero_dias_de_mes = date.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Formatted from the last day, which is still in the shown month.
        fecha_texto = new java.text.SimpleDateFormat("MMMM yyyy",java.util.Locale.getDefault()).format(date.getTime());
        ((TextView) rootview.findViewById(R.id.tv_calendario_fecha)).setText(fecha_texto);
    }

    View.OnClickListener contenidoOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            contenidoClick(v);
        }
    };

    /**
     * Loads the events for a date range. The result is 0 on success; otherwise it is an error code
     * shown through ErrorMessages.
     */
    private class GetCalendar extends AsyncTask<Long, Boolean, Integer>
    {
        JSONArray array = new JSONArray();
        long primer_dia;
        long ultimo_dia;


        @Override
        protected Integer doInBackground(Long... paramss)
        {
            HttpRequest network = new HttpRequest();
            // The local filter starts 86400000 ms (24 h) earlier than the requested range, so
            // events of the first day earlier than the current time of day still pass.
            primer_dia = paramss[0] - 86400000L; //Un dia antes.
            ultimo_dia = paramss[1];
            int res = network.fetch("https://www.megadede.com/series/calendar?from=" + paramss[0] + "&to="
                    + paramss[1] + "&utc_offset_from=-120&utc_offset_to=-120");
            // A non-zero load result goes straight to onPostExecute as the error code.
            if (res != 0)
                return res;
            try
            {
                JSONObject json_result_obj = new JSONObject(network.getBody());
                // A reply with success = 0 becomes code 4.
                if (json_result_obj.getInt("success") == 0)
                    return 4;

                array = json_result_obj.getJSONArray("result");
            }
            catch (JSONException e)
            {
                // A malformed reply is a page that could not be read.
                return 7;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            if (result == 0)
            {
                int array_lenght = array.length();
                ArrayList<String[]> result_array = new ArrayList<>(array_lenght);
                Calendar date = Calendar.getInstance();
                for(int i = 0; i < array_lenght;i++)
                {
                    try
                    {
                        JSONObject objeto_colores = array.getJSONObject(i);

                        final String [] data = new String[4];
                        long date_event = objeto_colores.getLong("start");
                        // Each kept event is stored as [0] id, [1] title, [2] day of month as
                        // text, [3] url.
                        if (date_event >= primer_dia && date_event <= ultimo_dia)
                        {
                            date.setTimeInMillis(date_event);
                            // One of the day before the month, let through for its time of day, has
                            // no cell in this month.
                            if (date.get(Calendar.MONTH) != month) continue;
                            data[2] = Long.toString(date.get(Calendar.DAY_OF_MONTH)); //Saca el dia del mes.
                            data[0] = objeto_colores.getString("id");
                            data[1] = objeto_colores.getString("title");
                            data[3] = objeto_colores.getString("url");
                            result_array.add(data);
                        }

                    }
                    catch (JSONException e)
                    {
                        // An event without its fields is left out.
                        e.printStackTrace();
                    }
                }
                // [0] weekday of day 1 (Monday = 1), [1] number of days in the month.
                Integer[] calendar_array = new Integer[2];
                calendar_array[0] = primer_dia_de_semana;
                calendar_array[1] = numero_dias_de_mes;

                final GridView gv = (GridView) rootview.findViewById(R.id.gv_calendario);
                AdapterCalendario adaptador = (AdapterCalendario) gv.getAdapter();
                AdapterCalendario adaptador_animado;
                if (adaptador == null)
                    adaptador_animado = new AdapterCalendario(getActivity(), result_array, calendar_array);
                else
                    adaptador_animado = new AdapterCalendario(getActivity(), result_array, calendar_array, adaptador.getColores());
                final View ll = rootview.findViewById(R.id.ll_calendario_animar);
                if (ll != null)
                {
                    // If the fade-out has ended, the grid is filled now. Otherwise it waits for
                    // the fade-out's end, so the new grid does not appear mid-fade.
                    if (ll.getAnimation() == null || ll.getAnimation().hasEnded()) //Si no hay animacion en curso
                    {
                        // The task can finish after the fragment has left its activity.
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            lcl = setOnClickListener(gv,ll);
                            // The listener is added before the adapter, so the layout pass that
                            // setAdapter causes triggers the fade-in.
                            gv.addOnLayoutChangeListener(lcl);
                            gv.setAdapter(adaptador_animado);
                        }
                    }
                    else { //SI la animación esta en proceso.
                        final AdapterCalendario Badapter = adaptador_animado;
                        ll.getAnimation().setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                if (getActivity() != null && !getActivity().isFinishing())
                                {
                                    lcl = setOnClickListener(gv,ll);
                                    gv.addOnLayoutChangeListener(lcl);
                                    gv.setAdapter(Badapter);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                        });
                    }
                }

            }
            else {
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
                // The arrows come back, so the user can move to another month or load this one again.
                rootview.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.pb_carg_catalogo).setVisibility(View.GONE);
            }
        }

        /**
         * After the grid's next layout, this fades it in, shows the arrows, hides the progress bar
         * and removes the listener held in lcl.
         */
        private View.OnLayoutChangeListener setOnClickListener(final GridView gv, final View ll) {

           return new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5,
                                           int arg6, int arg7, int arg8) {
                    // Will happen when the layout of the GridView changes after drawing.
                    // i.e. when done drawing
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Animation animacion = AnimationUtils.loadAnimation(getContext(),R.anim.fade_in);
                        ll.startAnimation(animacion);

                        rootview.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.VISIBLE);
                        rootview.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.VISIBLE);

                        rootview.findViewById(R.id.pb_carg_catalogo).setVisibility(View.GONE);
                        gv.removeOnLayoutChangeListener(lcl);
                    }
                }
            };
        }


    }

    private void contenidoClick(View view)
    {

    }

    /**
     * One cell per grid position. Leading blank cells stand for the weekdays before day 1.
     */
    private class AdapterCalendario extends BaseAdapter
    {
        private Context context;
        private ArrayList<String[]> lista_eventos;
        private ArrayList<Pair> colores;
        private LayoutInflater layoutInflator;

        private int numero_dias;
        private int primer_dia;

        AdapterCalendario(Context context,ArrayList<String[]> lista_eventos,Integer[] calendar_array)
        {
            this.context = context;
            this.lista_eventos = lista_eventos;
            this.numero_dias = calendar_array[1];
            this.primer_dia = calendar_array[0];
            this.colores = new ArrayList<>(); //Inicializa el array.
        }
        AdapterCalendario(Context context,ArrayList<String[]> lista_eventos,Integer[] calendar_array,
                          ArrayList<Pair> colores)
        {
            this.context = context;
            this.lista_eventos = lista_eventos;
            this.numero_dias = calendar_array[1];
            this.primer_dia = calendar_array[0];
            this.colores = colores; //Reutiliza los colores anteriores.
        }

        @Override
        public int getCount() {
            // A month starting on Wednesday (3) with 31 days gives 3 + 31 - 1 = 33 cells: 2 blanks
            // and then 31 days.
            return primer_dia + numero_dias - 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each position is its own view type, so a recycled view only ever comes back to the same
         * cell.
         */
        @Override
        public int getViewTypeCount() {
            return  (primer_dia + numero_dias - 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        ArrayList<String[]> getArrayList()
        {
            return lista_eventos;
        }

        ArrayList<Pair> getColores()
        {
            return colores;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                layoutInflator = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutInflator = LayoutInflater.from(context);
                view = layoutInflator.inflate(R.layout.elemento_calendario, null);
            }

            if (getArrayList() != null) {

                // With primer_dia = 3, position 0 gives -1, position 1 gives 0, and position 2
                // gives day 1.
                int dia = position + 2 - primer_dia; //Dia del mes segun la posicion y el primer dia de la semana.

                if (dia > 0) { //Las posiciones anteriores al primer dia del mes quedan vacias.
                    GridLayout ll_colores = (GridLayout) view.findViewById(R.id.ll_calendario_colores); //asignamos ll_colores para poner los colores
                    view.setVisibility(View.VISIBLE);
                    // A cell bound again for its day starts without the blocks and label of before.
                    ll_colores.removeAllViews();
                    view.findViewById(R.id.tv_calendario_mas_elementos).setVisibility(View.GONE);
                    int contador = 0;
                    for (String[] eventos : lista_eventos) {
                        if (Integer.parseInt(eventos[2]) == dia) {

                            // Once the colour grid holds 8 children, children 3 and 7 are hidden
                            // and the counter jumps to 2, so each further event goes to the "+N"
                            // label.
                            if (ll_colores.getChildCount() == 8 && contador < 3)
                            {
                                ll_colores.getChildAt(3).setVisibility(View.INVISIBLE);
                                ll_colores.getChildAt(7).setVisibility(View.INVISIBLE);
                                contador = 2;
                            }
                            // contador only grows in the else branch. Blocks are added until the
                            // 8-child check fires, and the label then starts at +3.
                            if (contador < 2)
                            {
                                LayoutInflater.from(context).inflate(R.layout.elemento_calendario_color, ll_colores);
                                ll_colores.getChildAt(ll_colores.getChildCount() - 1).setBackgroundColor(getRandomColor(eventos[1])); //Recolecta el color
                            }
                            else {

                                contador++;
                                ((TextView) view.findViewById(R.id.tv_calendario_mas_elementos)).setText("+" + contador);
                                view.findViewById(R.id.tv_calendario_mas_elementos).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    ((TextView) view.findViewById(R.id.tv_calendario_dia)).setText(Integer.toString(dia));
                    view.setOnClickListener(contenidoOnClick);
                    // The tag carries the day number for the click handler.
                    view.setTag(dia);
                }
            }
            // The legend is rebuilt on every cell bind.
            setGuide();
            return view;
        }

        /**
         * Colour per show. The title is cut at the last space before its last "x", so "Show 2x05"
         * becomes "Show" and all its episodes share one colour. A title without a space before
         * that "x" is taken whole.
         */
        int getRandomColor(String title)
        {
            int index  = title.lastIndexOf("x"); //Se parte el evento al lado de la x. (Por temporadas)
            if (title.lastIndexOf(" ",index) != -1)
                title = title.substring(0,title.lastIndexOf(" ",index)); //Se cogen todos los caracteres antes del espacio.
            for (Pair color: colores)
            {
                if (color.first.toString().equals(title)) //Si existe en la lista
                    return  (int)color.second; //Sacamos el color correspondiente.
            }
            //si no existe hay que generar el color.
            Random generator = new Random();
            // Alpha 255, so colours are always opaque.
            int color = Color.argb(255, generator.nextInt(256),generator.nextInt(256),generator.nextInt(256));
            Pair res =  Pair.create(title,color); //se crea el par.
            colores.add(res); //se añade
            return color;
        }

        void setGuide()
        {
            // The legend is looked up in the hosting activity, so the context must be an Activity.
            GridView gv = (GridView) ((Activity) context).findViewById(R.id.gv_guia);

            if (colores.size() > 0) {
                gv.setVisibility(View.VISIBLE);
                gv.setAdapter(new AdapterGuiaColores(context,colores));
            }
            else
            {
                gv.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Legend: one row per show title with its colour.
     */
    private class AdapterGuiaColores extends BaseAdapter
    {
        private Context context;
        private ArrayList<Pair> guia;
        private LayoutInflater layoutInflator;

        AdapterGuiaColores(Context context,ArrayList<Pair> guia)
        {
            this.context = context;
            this.guia = guia;
        }

        @Override
        public int getCount() {
            return guia.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }



        /**
         * One view type per entry, so recycled rows stay with their own position.
         */
        @Override
        public int getViewTypeCount() {
            return  guia.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        ArrayList<Pair> getArrayList()
        {
            return guia;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null)
            {
                layoutInflator = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutInflator = LayoutInflater.from(context);
                view = layoutInflator.inflate(R.layout.elemento_guia, null);
            }
            if (getArrayList() != null && getArrayList().size() > 0)
            {
                Pair con_color = (Pair) getArrayList().get(position);
                ((TextView) view.findViewById(R.id.tv_calendario_guia_titulo)).setText(con_color.first.toString());
                view.findViewById(R.id.v_calendario_guia_color).setBackgroundColor((int)con_color.second);
            }
            return view;
        }
    }
}
