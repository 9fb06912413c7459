/*
 * Shows the details of one title inside its host ActividadContenido, reading every value from the
 * activity's contentData array instead of keeping its own copy. onCreateView inflates the layout,
 * shows any shared static cover bitmap, and adds a pre-draw hook that resumes the activity's
 * postponed enter transition. It calls bindContent only when the activity reports loaded data;
 * otherwise the page stays unbound until bindContent is called. bindContent fills the texts,
 * rating and images, wires the IMDB and add-to-list actions, and builds a mark spinner whose
 * choices go to Utils.markContent, drawn by MarkerSpinnerAdapter.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.network.ImageLoader;
import com.google.firebase.analytics.FirebaseAnalytics;

public class InfoFragment extends Fragment {
	/**
	 * Static, so one bitmap is shared by every instance; when set, it is put into the logo view at
	 * creation, before bindContent starts its own load into that same view.
	 */
	public static Bitmap coverBitmap;
	/**
	 * Read from the "tipo" argument: 1 selects the film mark lists, any other value the series
	 * lists, and the value is also passed to markContent.
	 */
	private int contentType;
	private ActividadContenido activity;
	private View rootView;

	//Inicializacion
	//region

	public static InfoFragment newInstance(int key) {
		// onCreateView reads "tipo" back from these arguments, so a fragment built without them
		// fails there.
		InfoFragment frag = new InfoFragment();
		Bundle args = new Bundle();
		args.putInt("tipo", key);
		frag.setArguments(args);
		return frag;
	}
	//endregion

	//Interaccion con la informacion
	//region

	public void openImdbLink(View view) {
		// The URL is the view's tag, which bindContent sets to contentData[8].
		String url = view.getTag().toString();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Checking for a handler first means a link no app can open shows a toast instead of
		// starting an activity that cannot resolve.
		if (this.getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			startActivity(Intent.createChooser(intent, "Completar accion usando"));
		} else {
			Toast.makeText(getContext(), "No puedes abrir este enlace con ninguna aplicación", Toast.LENGTH_SHORT).show();
		}
		// The analytics event is logged whether or not a handler was found, with the title as its
		// value.
		Bundle params = new Bundle();
		params.putString("item_name", "IMDB");
		params.putString("value", activity.contentData[0]);
		FirebaseAnalytics.getInstance(this.getActivity()).logEvent("view_item", params);
	}

	// Asignar informacion la pagina principal con los resultados
	public void bindContent() {
		TextView tvTitle = rootView.findViewById(R.id.tv_titulo);
		// Positions read here: 0 title, 2 rating, 3 duration, 4 year, 5 synopsis, 7 current mark,
		// 8 IMDB link, 9 big cover URL, 10 logo URL.
		tvTitle.setText(activity.contentData[0]);
		TextView tvRating = rootView.findViewById(R.id.tv_estrellas);
		tvRating.setText(activity.contentData[2]);
		TextView tvDuration = rootView.findViewById(R.id.tv_duracion);
		tvDuration.setText(activity.contentData[3]);
		TextView tvYear = rootView.findViewById(R.id.tv_year);
		tvYear.setText(activity.contentData[4]);
		TextView tvSynopsis = rootView.findViewById(R.id.tv_sinopsis);
		tvSynopsis.setText(activity.contentData[5]);
		RatingBar ratingBar = rootView.findViewById(R.id.rb_estrellas);
		ratingBar.setVisibility(View.VISIBLE);
		// A 0.01 step lets fractional ratings show as they are rather than snapping to coarse
		// steps.
		ratingBar.setStepSize(0.01f);
		// The rating text is parsed and halved, so "7.4" gives 3.7 stars; text that is not a
		// number throws NumberFormatException.
		ratingBar.setRating((Float.parseFloat((activity.contentData[2])) / 2));
		rootView.findViewById(R.id.iv_imdb).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				InfoFragment.this.openImdbLink(view);
			}
		});
		rootView.findViewById(R.id.cv_addToList).setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Each click opens a fresh transaction and a new dialog carrying the activity's
				// contentId, contentType and token.
				final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				final AddToListDialogFragment dialog = AddToListDialogFragment.newInstance(activity.contentId, activity.contentType, activity.token);
				dialog.show(transaction, "addToList");
			}
		});


		// Stored as the tag so openImdbLink can read the link from the clicked view.
		rootView.findViewById(R.id.iv_imdb).setTag(activity.contentData[8]);

		rootView.findViewById(R.id.iv_imdb).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.tv_imdb_informacion).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.tv_imdb_trailer).setVisibility(View.VISIBLE);

		// The loading indicator is hidden once the data is in place.
		rootView.findViewById(R.id.pb_cargando).setVisibility(View.GONE);

		// One loader per target view: the big cover gets contentData[9], the logo contentData[10].
		ImageLoader mLoader = new ImageLoader(getActivity(), rootView, R.id.iv_BigCover);
		mLoader.loadImage(activity.contentData[9]);

		mLoader = new ImageLoader(getActivity(), rootView, R.id.iv_LogoCover);
		mLoader.loadImage(activity.contentData[10]);

		String[] labels;
		String[] markNames;
		int[] icons;
		int selection;

		// Labels, mark names and icons must line up by position. Type 1 uses the 4-entry lists;
		// any other type uses the 5-entry lists. selection defaults to the last entry, whose icon is
		// marcar_nada.
		if (this.contentType == 1) {
			labels = this.getResources().getStringArray(R.array.marcar_como_peli);
			markNames = this.getResources().getStringArray(R.array.marcar_como_peli_name);
			icons = new int[]{R.drawable.marcar_pendiente, R.drawable.marcar_vista, R.drawable.marcar_favorita, R.drawable.marcar_nada};
			selection = 3;
		} else {
			labels = this.getResources().getStringArray(R.array.marcar_como_serie);
			markNames = this.getResources().getStringArray(R.array.marcar_como_serie_name);
			icons = new int[]{R.drawable.marcar_pendiente, R.drawable.marcar_siguiendo, R.drawable.marcar_vista, R.drawable.marcar_favorita, R.drawable.marcar_nada};
			selection = 4;
		}
		final MarkerSpinnerAdapter spinnerAdapter = new MarkerSpinnerAdapter(this.getActivity(), labels, icons);
		final Spinner spinner = rootView.findViewById(R.id.marcar_como);
		spinner.setAdapter(spinnerAdapter);
		// Picks the index whose mark name equals contentData[7]. For a film whose mark equals
		// markNames[1], selection becomes 1 (icon marcar_vista); with no match the last entry
		// stays; with duplicates the last match wins.
		for (int i = 0; i < markNames.length; ++i) {
			if (markNames[i].equals(activity.contentData[7])) {
				selection = i;
			}
		}
		spinner.setSelection(selection, false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// A contentId of 0 sends nothing. Otherwise the mark name at the chosen position is
				// sent to markContent.
				if (activity.contentId != 0) {
					Utils.markContent(markNames[position], contentType, activity.contentId, activity.token);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Guests see neither the mark spinner nor the add-to-list card; visibility is set both
		// ways so a reused view is corrected either way.
		if (UserData.getInstance().isGuest()) {
			spinner.setVisibility(View.GONE);
			rootView.findViewById(R.id.cv_addToList).setVisibility(View.GONE);

		} else {
			spinner.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.cv_addToList).setVisibility(View.VISIBLE);

		}

	}

	//endregion

	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		// The host must be an ActividadContenido, or this cast throws.
		this.activity = (ActividadContenido) this.getActivity();
		this.contentType = this.getArguments().getInt("tipo");
		this.rootView = layoutInflater.inflate(R.layout.fragmento_informacion, viewGroup, false);
		if (coverBitmap != null) {
			ImageView imageView = rootView.findViewById(R.id.iv_LogoCover);
			imageView.setImageBitmap(coverBitmap);
		}
		// The listener removes itself on its first call, so the postponed enter transition is
		// started once, just before the logo first draws; returning true lets that frame draw.
		rootView.findViewById(R.id.iv_LogoCover).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				rootView.findViewById(R.id.iv_LogoCover).getViewTreeObserver().removeOnPreDrawListener(this);
				InfoFragment.this.getActivity().supportStartPostponedEnterTransition();
				return true;
			}
		});
		// Binds now only if the activity has finished loading and its data array exists.
		if ((this.activity.loaded) && (this.activity.contentData != null)) {
			bindContent();
		}
		return this.rootView;
	}

	/**
	 * labels and icons are parallel arrays and must have the same length. The open list shows
	 * label and icon; the closed spinner shows only the icon.
	 */
	public class MarkerSpinnerAdapter extends ArrayAdapter<String> {
		private Context context;
		private String[] labels;
		private int[] icons;

		public MarkerSpinnerAdapter(Context context, String[] labels, int[] icons) {
			// Handing labels to the base ArrayAdapter gives it the item count and the default text
			// binding.
			super(context, R.layout.elemento_spinner, R.id.tv_elemnto_spinner, labels);
			this.context = context;
			this.labels = labels;
			this.icons = icons;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.elemento_spinner, parent, false);
			TextView header = row.findViewById(R.id.tv_elemnto_spinner);
			header.setText(labels[position]);
			ImageView imageView = row.findViewById(R.id.iv_elemnto_spinner);
			imageView.setImageResource(icons[position]);
			return row;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.elemento_spinner, parent, false);
			ImageView imageView = row.findViewById(R.id.iv_elemnto_spinner);
			// In the closed spinner the text is hidden and the "nothing" icon is replaced by
			// marcar_null.
			imageView.setImageResource((icons[position] == R.drawable.marcar_nada) ? R.drawable.marcar_null : icons[position]);
			row.findViewById(R.id.tv_elemnto_spinner).setVisibility(View.GONE);
			return row;
		}

	}
}
