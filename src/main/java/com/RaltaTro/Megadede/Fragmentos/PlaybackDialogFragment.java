/*
 * Shows the playback-stage dialogs, picked by an int type and wired to a VideoActionHandler given
 * through setListener. Type 6 is built in onCreateDialog as an AlertDialog offering the next
 * episode, with an optional countdown that calls retryLinks when it ends. Every other type uses
 * the default dialog, and onCreateView supplies its content: connecting for 2 and unknown types, a
 * link search for 4, and a choice of browser, player, download or cast for 3. With no listener
 * set, neither method builds content. Cancel and dismiss both stop the countdown, and
 * dismissOnResume defers dismissal to the next onResume.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.VideoActionHandler;
import com.RaltaTro.Megadede.VideoActionHandler.PlaybackLauncher;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;

public class PlaybackDialogFragment extends DialogFragment {

	/**
	 * Set in onCreateDialog (default 1 when the argument is missing), which DialogFragment runs
	 * before onCreateView, so onCreateView sees the final value.
	 */
	public int dialogType;
	VideoActionHandler listener;
	private View dialogView;
	/**
	 * Raised by dismissOnResume and consumed, then cleared, by onResume.
	 */
	private boolean dismissPending = false;
	private CountDownTimer countDownTimer;

	//Gestion de los dialogos
	//region

	private void animateProgress(final ProgressBar pb, int seconds){
		// Drives the bar from 500 down to 0, fast at first and slower at the end; for 15 seconds
		// the animation lasts 15000 ms.
		ObjectAnimator animator = ObjectAnimator.ofInt(pb, "progress", 500, 0);
		animator.setDuration(seconds * 1000);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}

	public static PlaybackDialogFragment newInstance(int type) {
		Bundle bundle = new Bundle(1);
		bundle.putInt("dialogType", type);
		PlaybackDialogFragment playbackDialogFragment = new PlaybackDialogFragment();
		playbackDialogFragment.setArguments(bundle);
		return playbackDialogFragment;
	}

	public void setListener(VideoActionHandler videoActionHandler) {
		this.listener = videoActionHandler;
	}

	public void dismissOnResume() {
		this.dismissPending = true;
	}

	/**
	 * Cancelling tells the listener to stop its actions before the countdown is stopped, so a
	 * pending onFinish cannot call retryLinks.
	 */
	public void onCancel(DialogInterface dialogInterface) {
		if (this.listener != null) this.listener.cancelActions();
		if (countDownTimer != null) countDownTimer.cancel();
		super.onCancel(dialogInterface);
	}

	public Dialog onCreateDialog(Bundle bundle) {
		if (this.getArguments() != null)
			this.dialogType = this.getArguments().getInt("dialogType", 1);
		else this.dialogType = 1;
		// Without a listener, none of the buttons could act, so a plain dialog is returned.
		if (listener == null) return super.onCreateDialog(bundle);
		final TextView tvdialogo;
		final ProgressBar barra_carg;
		switch (this.dialogType) {
			case 6: {
				Log.d("P-Log", "Mostrando dialogo AUTOPLAY");
				dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialogo_cargando, null, false);
				tvdialogo = (TextView) dialogView.findViewById(R.id.tv_carg_dialogo);
				tvdialogo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				barra_carg = (ProgressBar) dialogView.findViewById(R.id.pb_cuenta_atras_dialogo);
				barra_carg.setVisibility(View.VISIBLE);
				// The bar animates over 15 s, while the timer below runs 16 s with 1 s ticks.
				animateProgress(barra_carg, 15);
				dialogView.findViewById(R.id.pb_carg_dialogo).setVisibility(View.GONE);

				// With the "auto_play_timer" preference off (default on), countDownTimer stays
				// null, the text becomes a plain question and the bar is hidden; cancel and
				// dismiss then skip the timer.
				if (PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getBoolean("auto_play_timer", true))
					countDownTimer = new CountDownTimer(16000L, 1000L) {
						public void onFinish() {
							listener.retryLinks();
						}

						public void onTick(long millisUntilFinished) {
							// Shows the whole seconds left minus one: with 10500 ms left, 10500 /
							// 1000 = 10, so 9 is shown.
							tvdialogo.setText("El siguiente capítulo se reproducirá automáticamente en " + (millisUntilFinished / 1000L - 1L) + " segundos");
						}
					}.start();
				else {
					tvdialogo.setText("¿Quieres reproducir el siguiente capítulo?");
					barra_carg.setVisibility(View.GONE);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				builder.setTitle("Siguiente capítulo");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {
						listener.retryLinks();
					}
				});
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {
						listener.cancelActions();
					}
				});
				// "Repetir" replays the current video by passing its play URL straight to
				// onLinkResolved.
				builder.setNeutralButton("Repetir", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int which) {
						listener.onLinkResolved(listener.video.getPlayUrl());
					}
				});
				builder.setView(this.dialogView);
				return builder.create();
			}
		}
		return super.onCreateDialog(bundle);
	}


	//endregion

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		super.onCreateView(layoutInflater, viewGroup, bundle);
		// Touches outside never close any of these dialogs.
		this.getDialog().setCanceledOnTouchOutside(false);
		// Type 6 has its view in the AlertDialog of onCreateDialog.
		if (this.listener == null || this.dialogType == 6) return null;
		// default covers type 1 and any type without its own case; it hides only the countdown bar
		// and keeps the layout's text and spinner.
		switch (this.dialogType) {
			default: {
				Log.d("P-Log", "Mostrando dialogo CONNECTING_TO_SERVER");
				// FEATURE_NO_TITLE has to be requested before the dialog content is set, which
				// happens after this view is returned.
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				(this.dialogView = layoutInflater.inflate(R.layout.dialogo_cargando, null, false)).findViewById(R.id.pb_cuenta_atras_dialogo).setVisibility(View.GONE);
				break;
			}
			case 2: {
				Log.d("P-Log", "Mostrando dialogo COUNTDOWN");
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				this.dialogView = layoutInflater.inflate(R.layout.dialogo_cargando, null, false);
				final TextView textView = (TextView) this.dialogView.findViewById(R.id.tv_carg_dialogo);
				final ProgressBar progressBar = (ProgressBar) this.dialogView.findViewById(R.id.pb_cuenta_atras_dialogo);
				final View checkProgress = this.dialogView.findViewById(R.id.pb_carg_dialogo);
				Log.d("P-Log", "Mostrando dialogo CONNECTING_TO_SERVER");
				textView.setText("Conectando con el servidor");
				// Type 2 shows the indeterminate spinner and hides the countdown bar.
				checkProgress.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			}
			case 4: {
				Log.d("P-Log", "Mostrando dialogo OBTENIENDO_ENLACES");
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				(this.dialogView = layoutInflater.inflate(R.layout.dialogo_cargando, null, false)).findViewById(R.id.pb_cuenta_atras_dialogo).setVisibility(View.GONE);
				((TextView) this.dialogView.findViewById(R.id.tv_carg_dialogo)).setText("Buscando enlaces");
				break;
			}
			case 3: {
				Log.d("P-Log", "Mostrando dialogo SELECCIONAR ACCION");
				this.dialogView = layoutInflater.inflate(R.layout.fragmento_dialogo_ver, null, false);
				getDialog().setTitle("¿Qué desea hacer?");
				dialogView.findViewById(R.id.tv_browser).setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						listener.performAction(PlaybackLauncher.NAVEGADOR);
					}
				});
				// Player, download and cast appear only when the server number is above
				// 0; the browser option is always available.
				if (this.listener.video.getEnlace().getServerId() > 0) {
					dialogView.findViewById(R.id.tv_player).setVisibility(View.VISIBLE);
					dialogView.findViewById(R.id.tv_player).setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							listener.performAction(PlaybackLauncher.REPRODUCIR);
						}
					});
					dialogView.findViewById(R.id.tv_download).setVisibility(View.VISIBLE);
					dialogView.findViewById(R.id.tv_download).setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							listener.performAction(PlaybackLauncher.DESCARGAR);
						}
					});
					try {
						// Cast is offered only when MyAPP.castReady is set and a Cast session is
						// connected.
						if (MyAPP.castReady && CastContext.getSharedInstance(this.getActivity()).getCastState() == CastState.CONNECTED) {
							dialogView.findViewById(R.id.tv_cast).setVisibility(View.VISIBLE);
							dialogView.findViewById(R.id.tv_cast).setOnClickListener(new View.OnClickListener() {

								public void onClick(View view) {
									listener.performAction(PlaybackLauncher.CHROMECAST);
								}
							});
						}
					} catch (RuntimeException ex) {
						// Cast not available: the option simply stays hidden
					}
				}
				break;
			}
		}
		return this.dialogView;
	}

	public void onDismiss(DialogInterface dialogInterface) {
		if (this.countDownTimer != null) this.countDownTimer.cancel();
		super.onDismiss(dialogInterface);
	}

	/**
	 * A pending dismissal is carried out here. It also removes, through the activity's manager,
	 * whatever fragment is registered under the tag "dialog", then clears the flag.
	 */
	public void onResume() {
		super.onResume();
		if (this.dismissPending) {
			this.dismiss();
			DialogFragment dialogFragment = (DialogFragment) this.getFragmentManager().findFragmentByTag("dialog");
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.remove(dialogFragment);
			transaction.commit();
			this.dismissPending = false;
		}
	}
}
