/*
 * Shows one of several progress or choice dialogs for a video being resolved, picked by the
 * dialogType integer that newDialog stores in the arguments. A VideoActionHandler has to be set
 * with setVideoManager before the dialog is built. Every button, timer and action row calls back
 * into it through retryLinks, cancelActions, onLinkResolved or performAction. The AUTOPLAY type is
 * a full AlertDialog made in onCreateDialog, while every other type uses the plain default dialog
 * and supplies its content from onCreateView. forceDismissWhenResumed defers closing until the
 * fragment is resumed.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Servers.VideoServer;
import com.RaltaTro.Megadede.VideoActionHandler;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

public class FragmentoDialogoVideoProcessing extends DialogFragment {

    /**
     * Content view for the current type, which AUTOPLAY also uses as its AlertDialog view.
     */
    private View rootView;
    /**
     * Pending-close flag, set by forceDismissWhenResumed and consumed in onResume.
     */
    private boolean dialog_dismiss = false;
    /**
     * Only the AUTOPLAY countdown is kept here, so it is the only timer that onCancel and
     * onDismiss stop.
     */
    private CountDownTimer timer;
    /**
     * The handler isn't stored in the arguments. A fragment that the system recreates on its own
     * therefore has it null and shows an empty default dialog.
     */
    VideoActionHandler videoLoader;
    /**
     * Set from the arguments in onCreateDialog, which runs before onCreateView, where the value is
     * switched on again.
     */
    public int dialogType;

    /**
     * Type codes. An unknown code falls back to the connecting layout in onCreateView and to the
     * default dialog here.
     */
    public final static int CONNECTING_TO_SERVER  = 1;
    public final static int COUNTDOWN = 2;
    public final static int SELECCIONAR_ACCION = 3;
    public final static int OBTENIENDO_ENLACES = 4;
    public final static int AUTOPLAY = 6;

    public void setVideoManager(VideoActionHandler videoLoader){
        this.videoLoader = videoLoader;
    }
    /**
     * Only the type is stored; the handler must still be passed to the returned fragment through
     * setVideoManager.
     */
    public static FragmentoDialogoVideoProcessing newDialog(int type){

        Bundle args = new Bundle(1);
        args.putInt("dialogType", type);
        FragmentoDialogoVideoProcessing dg = new FragmentoDialogoVideoProcessing();
        dg.setArguments(args);

        return dg;
    }
    @Override @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments, or a missing key, default to CONNECTING_TO_SERVER.
        if(getArguments() != null)
            dialogType = getArguments().getInt("dialogType" , CONNECTING_TO_SERVER);
        else
            dialogType = CONNECTING_TO_SERVER;

        if(videoLoader == null)
            return super.onCreateDialog(savedInstanceState);

        // Every type except AUTOPLAY gets the framework's plain dialog, whose content comes from
        // onCreateView.
        switch (dialogType){
            case  CONNECTING_TO_SERVER:
            case OBTENIENDO_ENLACES:
            case COUNTDOWN:
            case SELECCIONAR_ACCION:
                return super.onCreateDialog(savedInstanceState);
            case AUTOPLAY:
                Log.d("P-Log","Mostrando dialogo AUTOPLAY");
                rootView = getActivity().getLayoutInflater().inflate(R.layout.dialogo_cargando, null, false);
                final TextView tv = (TextView) rootView.findViewById(R.id.tv_carg_dialogo);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                final ProgressBar pbCountdown = (ProgressBar) rootView.findViewById(R.id.pb_cuenta_atras_dialogo);
                pbCountdown.setVisibility(View.VISIBLE);
                // The ring drains over 15 seconds, close to the 16-second timer below.
                animateProgressCircle(pbCountdown, 15);
                final View pbLoading = rootView.findViewById(R.id.pb_carg_dialogo);
                pbLoading.setVisibility(View.GONE);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The "auto_play_timer" preference, true when unset, chooses between a countdown
                // that plays on its own and a plain question.
                boolean autoplay = pref.getBoolean("auto_play_timer", true);

                if(autoplay)
                    timer = new CountDownTimer(16000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            tv.setText("El siguiente capítulo se reproducirá automáticamente en "+(millisUntilFinished/1000 -1 )+" segundos");
                        }
                        public void onFinish() {
                            videoLoader.retryLinks();
                        }
                    }.start();
                else {
                    tv.setText("¿Quieres reproducir el siguiente capítulo?");
                    pbCountdown.setVisibility(View.GONE);
                }
                // OK calls retryLinks, Cancelar calls cancelActions, and Repetir passes the
                // current video's play URL to onLinkResolved. Each button also dismisses the
                // dialog, and onDismiss then cancels the timer so it can't call retryLinks a
                // second time.
                return new AlertDialog.Builder(getActivity())
                        .setTitle("Siguiente capítulo")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                videoLoader.retryLinks();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                videoLoader.cancelActions();
                            }
                        })
                        .setNeutralButton("Repetir", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                videoLoader.onLinkResolved(videoLoader.video.getPlayUrl());
                            }
                        })
                        .setView(rootView)
                        .create();

            default:
                return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Outside touches can't cancel the dialog, but back still does, and that runs onCancel.
        getDialog().setCanceledOnTouchOutside(false);

        // AUTOPLAY has its view in the AlertDialog of onCreateDialog.
        if(videoLoader == null || dialogType == AUTOPLAY)
            return null;

        switch (dialogType){
            case  CONNECTING_TO_SERVER:
                Log.d("P-Log","Mostrando dialogo CONNECTING_TO_SERVER");
                // requestFeature must come before the window gets its content. DialogFragment sets
                // the returned view as content only after onCreateView, so calling it here works.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                rootView = inflater.inflate(R.layout.dialogo_cargando, null, false);
                // Only the loading indicator stays visible, and the text is left as the layout has
                // it.
                rootView.findViewById(R.id.pb_cuenta_atras_dialogo).setVisibility(View.GONE);
                return rootView;
            case OBTENIENDO_ENLACES:
                Log.d("P-Log","Mostrando dialogo OBTENIENDO_ENLACES");
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                rootView = inflater.inflate(R.layout.dialogo_cargando, null, false);
                final TextView tv = (TextView) rootView.findViewById(R.id.tv_carg_dialogo);
                tv.setText("Buscando enlaces");
                rootView.findViewById(R.id.pb_cuenta_atras_dialogo).setVisibility(View.GONE);
                return rootView;
            case COUNTDOWN:
                Log.d("P-Log","Mostrando dialogo COUNTDOWN");
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                rootView = inflater.inflate(R.layout.dialogo_cargando, null, false);
                int countDown = 0;
                // Asks the server type that matches the play URL for its wait in seconds. A URL
                // that no fetcher handles gives null, which leaves the wait at 0.
                VideoServer videoFetcher = VideoServer.createVideoFetcherInstance(videoLoader.video.getPlayUrl());
                if(videoFetcher != null)
                    countDown = videoFetcher.getCountDown();

                final TextView tv2 = (TextView) rootView.findViewById(R.id.tv_carg_dialogo);
                final ProgressBar pbCountdown = (ProgressBar) rootView.findViewById(R.id.pb_cuenta_atras_dialogo);
                final View pbLoading = rootView.findViewById(R.id.pb_carg_dialogo);

                pbLoading.setVisibility(View.GONE);
                pbCountdown.setVisibility(View.VISIBLE);

                // With a wait of 5, the ring drains over 5000 ms and each tick shows the whole
                // seconds left, after which the view switches to the connecting state. A zero or
                // negative wait goes straight to that state.
                if(countDown > 0) {
                    animateProgressCircle(pbCountdown,countDown);

                    // This timer isn't kept in the timer field, so onCancel and onDismiss don't
                    // stop it; its onFinish only updates views.
                    new CountDownTimer(countDown * 1000, 1000) {

                        public void onTick(long millisUntilFinished) {
                            tv2.setText("Espera " + (millisUntilFinished / 1000) + " segundos");
                        }
                        public void onFinish() {
                            Log.d("P-Log", "Mostrando dialogo CONNECTING_TO_SERVER");
                            tv2.setText("Conectando con el servidor");
                            pbLoading.setVisibility(View.VISIBLE);
                            pbCountdown.setVisibility(View.GONE);
                        }
                    }.start();
                }
                else {
                    Log.d("P-Log", "Mostrando dialogo CONNECTING_TO_SERVER");
                    tv2.setText("Conectando con el servidor");
                    pbLoading.setVisibility(View.VISIBLE);
                    pbCountdown.setVisibility(View.GONE);
                }
                return rootView;
            // Each row sends a code to performAction: tv_browser sends 2, tv_player 0, tv_download
            // 1 and tv_cast 3.
            case SELECCIONAR_ACCION:
                Log.d("P-Log","Mostrando dialogo SELECCIONAR ACCION");
                rootView = inflater.inflate(R.layout.fragmento_dialogo_ver, null, false);
                // Unlike the other types, this one keeps its title bar so it can show the
                // question.
                getDialog().setTitle("¿Qué desea hacer?");

                rootView.findViewById(R.id.tv_browser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoLoader.performAction((short) 2);
                    }
                });

                // The player and download rows appear only for links whose server id is above
                // zero, while the browser row is always there.
                if (videoLoader.video.getEnlace().getServerId() > 0){

                    View tv_player = rootView.findViewById(R.id.tv_player);
                    tv_player.setVisibility(View.VISIBLE);
                    tv_player.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoLoader.performAction((short) 0);
                        }
                    });
                    View tv_download = rootView.findViewById(R.id.tv_download);
                    tv_download.setVisibility(View.VISIBLE);
                    tv_download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoLoader.performAction((short) 1);
                        }
                    });
                    try {
                        // The cast row needs both the app's castReady flag and a connected cast
                        // session. The flag is checked first, so CastContext isn't touched when it
                        // is false.
                        if (MyAPP.castReady && CastContext.getSharedInstance(getActivity()).getCastState() == CastState.CONNECTED) {
                            View tv_cast = rootView.findViewById(R.id.tv_cast);
                            tv_cast.setVisibility(View.VISIBLE);
                            tv_cast.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    videoLoader.performAction((short) 3);
                                }
                            });
                        }
                    }
                    catch (RuntimeException e){//Si Cast falla se muestra el diálogo sin esa opción

                    }
                }
                return rootView;
            default:
                // The fallback for unknown codes is the same layout as CONNECTING_TO_SERVER.
                Log.d("P-Log","Mostrando dialogo CONNECTING_TO_SERVER");
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                rootView = inflater.inflate(R.layout.dialogo_cargando, null, false);
                rootView.findViewById(R.id.pb_cuenta_atras_dialogo).setVisibility(View.GONE);
                return rootView;
        }
    }
    private void animateProgressCircle(ProgressBar pb, int seconds){
        // Moves the bar's progress from 500 down to 0 over the given seconds, so 15 gives 15000
        // ms. The decelerating curve drains it fast at first and slowly at the end.
        ObjectAnimator anim = ObjectAnimator.ofInt(pb, "progress", 500, 0);
        anim.setDuration(seconds*1000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }
    /**
     * Only sets a flag; the dismissal itself waits for the next onResume, so it can be requested
     * while the fragment is paused.
     */
    public void forceDismissWhenResumed(){
        dialog_dismiss = true;
    }
    @Override
    public void onResume() {
        super.onResume();

        //Cierre diferido pedido con forceDismissWhenResumed
        if(dialog_dismiss){
            // Also removes the fragment tagged "dialog" through the activity's support manager,
            // and the cast expects that fragment to be a support DialogFragment. The flag is then
            // cleared so later resumes don't repeat the removal.
            dismiss();
            DialogFragment previous = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            getActivity().getSupportFragmentManager().beginTransaction().remove(previous).commit();
            dialog_dismiss = false;
        }
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached by a back press, since outside touches are disabled. The handler is told to stop
        // its work and the AUTOPLAY timer is stopped before the base class handles the cancel.
        if(videoLoader != null)
            videoLoader.cancelActions();
        if(timer != null)
            timer.cancel();

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling the AUTOPLAY timer on every dismissal keeps it from calling retryLinks after
        // the dialog is gone.
        if(timer != null)
            timer.cancel();

        super.onDismiss(dialog);
    }
}
