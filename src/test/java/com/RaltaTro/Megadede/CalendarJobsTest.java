package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Fragmentos.CalendarFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Job 21: the Calendar section of the main screen (drawer item "calendario"). */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void calendarShowsTheMonthsSeriesAndItsArrowsStepAcrossYears() {
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup().get();
        Session.openSection(main, R.id.calendario);
        Calendar month = Calendar.getInstance();
        showsMonth(main, month);

        int calendars = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment) calendars++;
        assertEquals(1, calendars);

        // Each series of the month has one colour, in its day's blocks and in the legend.
        GridView grid = main.findViewById(R.id.gv_calendario), legend = main.findViewById(R.id.gv_guia);
        Set<Integer> blocks = new HashSet<>(), legendColours = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup colours = grid.getChildAt(i).findViewById(R.id.ll_calendario_colores);
            for (int j = 0; j < colours.getChildCount(); j++) blocks.add(colour(colours.getChildAt(j)));
        }
        for (int i = 0; i < legend.getChildCount(); i++) {
            legendColours.add(colour(legend.getChildAt(i).findViewById(R.id.v_calendario_guia_color)));
            names.add(((TextView) legend.getChildAt(i).findViewById(R.id.tv_calendario_guia_titulo)).getText().toString());
        }
        assertFalse(blocks.isEmpty());
        assertEquals(blocks, legendColours);
        assertEquals(legend.getChildCount(), names.size());

        for (int i = 0; i < 13; i++) {
            main.findViewById(R.id.tv_calendario_subir_mes).performClick();
            month.add(Calendar.MONTH, 1);
            showsMonth(main, month);
        }
        for (int i = 0; i < 13; i++) {
            main.findViewById(R.id.tv_calendario_bajar_mes).performClick();
            month.add(Calendar.MONTH, -1);
            showsMonth(main, month);
        }
        int loads = 0;
        for (String r : site.server.requests()) if (r.contains("/series/calendar?")) loads++;
        assertEquals(27, loads);
    }

    /** Waits for the month to load (the arrows come back) and checks its title and day cells. */
    private static void showsMonth(ActividadPrincipal main, Calendar month) {
        waitUntil(() -> main.findViewById(R.id.tv_calendario_subir_mes) != null
                && main.findViewById(R.id.tv_calendario_subir_mes).getVisibility() == View.VISIBLE);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()),
                ((TextView) main.findViewById(R.id.tv_calendario_fecha)).getText().toString());
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
        GridView grid = main.findViewById(R.id.gv_calendario);
        assertEquals(blanks + month.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getCount());
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }
}
