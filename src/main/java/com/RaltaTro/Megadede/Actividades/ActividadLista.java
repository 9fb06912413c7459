package com.RaltaTro.Megadede.Actividades;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.RaltaTro.Megadede.Fragmentos.ContenedorFragment;
import com.RaltaTro.Megadede.R;

/**
 * Shows the titles of one list (extras "url" and "title"), in the search screen's layout.
 */
public class ActividadLista extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_busqueda);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("title"))
            setTitle(getIntent().getStringExtra("title"));
        // A recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ly_busqueda, ContenedorFragment.newUrlInstance(getIntent().getStringExtra("url")))
                    .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
