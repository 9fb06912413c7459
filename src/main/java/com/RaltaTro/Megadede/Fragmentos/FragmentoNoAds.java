/*
 * Shows the ad-free status screen: either the remaining ad-free time over a one-week window, as
 * text and a bar, or a seven-step progress count, along with friend-invitation progress and the
 * user's own invitation code. onResume chooses which panels to show from values stored in the
 * UserInfo preferences and from flags on the application object. Submitting an invitation code
 * runs the isPremium task. That task queries a remote server with the username, its MD5 hash and
 * the code, stores the returned invitation counts on the application and may refresh ads on the
 * main activity.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * rootView and pref are set in onCreateView and read in onResume, so the view must be created
 * before the fragment resumes.
 */
public class FragmentoNoAds extends Fragment {

    View rootView;
    SharedPreferences pref;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragmento_no_ads, container, false);
        pref = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        rootView.findViewById(R.id.bt_noads_send_invitation_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the EditText as the second child of the button's parent, so the layout
                // must keep that order. Spaces and semicolons are removed, and a code that ends up
                // blank sends nothing.
                String invitationCode = ((EditText)((ViewGroup)v.getParent()).getChildAt(1)).getText().toString().replace(" ", "").replace(";", "");
                if(!invitationCode.equals("")) {
                    // The username falls back to "ERROR" when none is stored, and the code is sent
                    // in lower case.
                    new isPremium(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pref.getString("realusername", "ERROR"), invitationCode.toLowerCase());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // lastPremium plus one week (604,800,000 ms) marks the end of the ad-free period, and
        // restante is the time still left. Example: a start 6 days 23 hours ago leaves 3,600,000
        // ms.
        long last = pref.getLong("lastPremium", 0)+(604800000);
        long milisSemana = (604800000);
        long now = Calendar.getInstance().getTimeInMillis();
        long restante = last-now;
        MyAPP application = ((MyAPP)getActivity().getApplication());
        // The premium panel needs both the application flag and some time still left; otherwise
        // the step-progress panel is used.
        if(application.isPremium() && restante > 0) {
            rootView.findViewById(R.id.ll_noads_premium).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_noads_free).setVisibility(View.GONE);
            TextView v_restante = (TextView) rootView.findViewById(R.id.tv_noads_restante);
            ProgressBar pb_restante = (ProgressBar) rootView.findViewById(R.id.pb_noads_restante);
            // Percentage of the week left: 3.5 days, or 302,400,000 ms, gives
            // 302,400,000*100/604,800,000 = 50.
            int progreso = (int)(restante * 100 / milisSemana);
            pb_restante.setProgress(progreso);
            pb_restante.setMax(100);

            String temp = "Tiempo restante: ";
            // Splits the time left into days, hours and minutes and skips zero parts. Example:
            // 90,000,000 ms gives 1 day with 3,600,000 left over, then 1 hour and 0 minutes, so
            // "Tiempo restante: 1 días 1 horas ".
            int dias = (int) restante / 86400000;
            restante = restante % 86400000;
            if (dias > 0) {
                temp += dias + " días ";
            }

            int horas = (int) restante / 3600000;
            restante = restante % 3600000;
            if (horas > 0) {
                temp += horas + " horas ";
            }

            int minutos = (int) restante / 60000;
            if (minutos > 0) {
                temp += minutos + " minutos ";
            }

            // With less than one minute left no part is added, so the week-over message is shown
            // instead.
            if (temp.equals("Tiempo restante: ")) {
                temp = "Se ha acabado la semana sin anuncios";
            }
            v_restante.setText(temp);
        }else{
            rootView.findViewById(R.id.ll_noads_premium).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_noads_free).setVisibility(View.GONE);
            TextView v_progreso = (TextView) rootView.findViewById(R.id.tv_noads_progress);
            ProgressBar pb_progreso = (ProgressBar) rootView.findViewById(R.id.pb_noads_progress);

            // adkey counts steps out of 7 with integer division: 3 steps give 3*100/7 = 42.
            int progress_int = pref.getInt("adkey", 0);
            pb_progreso.setProgress((progress_int*100/7));
            v_progreso.setText("Progreso: " + progress_int + "/7");
        }

        // Friend progress is shown only when networkEnabled is set. The bar is capped at 5 while
        // the text shows the raw count, so 7 gives a full bar and "Progreso: 7/5".
        if(application.networkEnabled) {
            ProgressBar pb_amigos = (ProgressBar) rootView.findViewById(R.id.pb_noads_friends);

            int networkCurrent = application.networkCurrent;
            pb_amigos.setProgress(networkCurrent > 5 ? 5 : networkCurrent );
            pb_amigos.setMax(5);

            TextView v_amigos = (TextView) rootView.findViewById(R.id.tv_noads_progress_friends);
            v_amigos.setText("Progreso: " + application.networkCurrent + "/5");

            // Users already marked as invited no longer see the code entry.
            if(application.networkInvited){
                rootView.findViewById(R.id.ll_noads_invitation_code).setVisibility(View.GONE);
            }

        }

        TextView tv_codigo_invitacion = (TextView)rootView.findViewById(R.id.tv_noads_friends_invitation_code);
        tv_codigo_invitacion.setText(((MyAPP)getActivity().getApplication()).getUserData().getRealusername());
        rootView.findViewById(R.id.ll_noads_my_code).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * doInBackground returns true on a network failure or on a body that is empty or contains
     * "errorcode =", and false otherwise. onPostExecute parses the JSON only in the false case.
     */
    public static class isPremium extends AsyncTask<String, Void, Boolean> {

        HttpRequest networkUtils = new HttpRequest();
        /**
         * Set when a second argument, the invitation code, is passed.
         */
        boolean invitation_code = false;
        /**
         * Activity used after the task ends to reach the application object, show toasts and look
         * up views.
         */
        Activity actividad;

        public isPremium(Activity actividad) {
            this.actividad = actividad;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The query carries the username and its MD5 hex; a second argument adds the
            // invitation code.
            String param = "username=" + strings[0]+"&pasis=" + md5(strings[0]);
            if(strings.length == 2){
                String codigo = strings[1];
                invitation_code = true;
                param += "&invited=" + codigo;
            }
            int result = networkUtils.fetch("https://www.premium-server.example/megadede/login.php?"+param);
            if(result != 0){
                return true;
            }else{
                return networkUtils.getBody().contains("errorcode =") || networkUtils.getBody().length() == 0;
            }
        }

        @Override
        protected void onPostExecute(Boolean premium) {
            super.onPostExecute(premium);
            MyAPP myAPP = ((MyAPP) actividad.getApplication());
            if (!premium) {
                try {

                    // Expects the fields invited and invitations. A parse failure is printed and
                    // leaves the stored counts unchanged, but the steps below still run.
                    JSONObject json = new JSONObject(networkUtils.getBody());
                    Boolean invited = json.getBoolean("invited");
                    int invites = json.getInt("invitations");

                    myAPP.setNetworkPremium(invites, invited);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(invitation_code){
                    Toast.makeText(actividad, "Se ha enviado el codigo de invitacion", Toast.LENGTH_SHORT).show();
                    View ll_invitation = actividad.findViewById(R.id.ll_noads_invitation_code);
                    if(ll_invitation != null){
                        ll_invitation.setVisibility(View.GONE);
                    }
                }
                // The activity's class name is checked before casting, and it must not be
                // finishing before refreshAd is called.
                if (!myAPP.isPremium() && actividad.getLocalClassName().contains("ActividadPrincipal") && !actividad.isFinishing()) {
                    ((ActividadPrincipal) actividad).refreshAd();
                }

            } else if(networkUtils.getBody()==null || networkUtils.getBody().equals("#retry")){
                // A null body or "#retry" turns off the network features and marks ads as not
                // shown on the main activity.
                if (actividad.getLocalClassName().contains("ActividadPrincipal")) {
                    ((ActividadPrincipal) actividad).adsShown = false;
                }
                ((MyAPP)actividad.getApplication()).networkEnabled = false;
            }else{
                // Any other failure, while network is off, enables it with zero invitations and
                // invited set, then refreshes ads.
                if(!myAPP.networkEnabled) {
                    myAPP.setNetworkPremium(0, true);
                    ((ActividadPrincipal) actividad).refreshAd();
                }
            }
        }

        /**
         * Hex-encodes the digest as two lowercase digits per byte: adding 0x100 forces three hex
         * digits and substring(1) drops the leading 1, so 0x0A becomes "0a". getBytes uses the
         * platform default charset, and the method returns null only if MD5 is unavailable.
         */
        private String md5(String cadena) {

            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(cadena.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (int i=0; i<messageDigest.length; i++)
                    hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
