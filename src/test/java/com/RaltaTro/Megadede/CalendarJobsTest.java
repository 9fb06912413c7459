/*
 * Tests the calendar section of the main screen, opened with
 * Robolectric.buildActivity(...).setup() after a Session login. showsMonth is the shared check: it
 * polls until the next-month arrow is visible again and then compares the title text and the
 * grid's cell count with a Calendar that the test steps in parallel with the arrows. blocks reads
 * the number of colour blocks in each shown day cell, and colour reads a view's ColorDrawable
 * background. The tests count the calendar requests that site.server records, switch its
 * maintenance mode to make a month fail, and scroll the grid to check that cells keep their
 * blocks.
 */
package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Job 21: the Calendar section of the main screen (drawer item "calendario"). */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    /**
     * A fresh rule for each test, since JUnit builds a new test instance for each method.
     */
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void calendarShowsTheMonthsSeriesAndItsArrowsStepAcrossYears() {
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup().get();
        Session.openSection(main, R.id.calendario);
        Calendar month = Calendar.getInstance();
        // Opening the section shows the current month.
        showsMonth(main, month);

        int calendars = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment) calendars++;
        // Opening the section adds exactly one CalendarFragment.
        assertEquals(1, calendars);

        // Each series of the month has one colour, in its day's blocks and in the legend.
        GridView grid = main.findViewById(R.id.gv_calendario), legend = main.findViewById(R.id.gv_guia);
        Set<Integer> blocks = new HashSet<>(), legendColours = new HashSet<>();
        Set<String> names = new HashSet<>();
        // Collects the colour of every block in every shown day cell.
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
        // The legend has as many distinct titles as entries, so no series is listed twice.
        assertEquals(legend.getChildCount(), names.size());

        // Thirteen steps forward always cross at least one year end, and thirteen steps back
        // return to the starting month.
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
        // One request for the first month plus one for each of the 13 + 13 arrow taps gives 27, so
        // every month shown is fetched again, even one seen before.
        assertEquals(27, loads);
    }

    @Test
    public void eventsShowOnTheirOwnDayOnlyAlsoLateOnTheLastDayWithoutAnEpisodeAndAfterASwipe() {
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup().get();
        Session.openSection(main, R.id.calendario);
        showsMonth(main, Calendar.getInstance());
        GridView grid = main.findViewById(R.id.gv_calendario), legend = main.findViewById(R.id.gv_guia);

        // Vecinos & Cía 2x03 airs at 23:59 on the month's last day; Órbita Cero's date has no episode.
        assertTrue(blocks(grid).get(grid.getChildCount() - 1) > 0);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < legend.getChildCount(); i++)
            names.add(((TextView) legend.getChildAt(i).findViewById(R.id.tv_calendario_guia_titulo)).getText().toString());
        assertTrue(names.contains("Órbita Cero"));

        // Counts before scrolling; recycled cells must show the same counts afterwards.
        List<Integer> before = blocks(grid);
        grid.scrollListBy(200);
        // Runs the scroll and any re-layout it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(before, blocks(grid));

        // The next month's range starts on this month's last day; its late event has no day there.
        Calendar next = Calendar.getInstance();
        // This month's last day, read before next moves on a month.
        int lastDay = next.getActualMaximum(Calendar.DAY_OF_MONTH);
        next.add(Calendar.MONTH, 1);
        main.findViewById(R.id.tv_calendario_subir_mes).performClick();
        showsMonth(main, next);
        List<Integer> days = blocks(grid);
        // When every cell is shown, days.size() is blanks plus the next month's length, so the
        // index is blanks + lastDay - 1, the next month's day lastDay; for example, with 3 blanks,
        // a 31-day next month and lastDay 30, it is 34 - 31 + 30 - 1 = 32. The guard skips months
        // shorter than lastDay, such as 31 followed by 30.
        if (lastDay <= next.getActualMaximum(Calendar.DAY_OF_MONTH))
            assertEquals(0, (int) days.get(days.size() - next.getActualMaximum(Calendar.DAY_OF_MONTH) + lastDay - 1));
    }

    @Test
    public void aMonthThatFailsToLoadBringsTheArrowsBackToTryAgain() {
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup().get();
        Session.openSection(main, R.id.calendario);
        Calendar month = Calendar.getInstance();
        showsMonth(main, month);

        // From here the calendar request fails, as site.server answers with a notice.
        site.server.maintenance(true); // the site answers with a notice instead of the calendar
        main.findViewById(R.id.tv_calendario_subir_mes).performClick();
        // The arrows come back even when the load fails, so the user can try again.
        waitUntil(() -> main.findViewById(R.id.tv_calendario_bajar_mes).getVisibility() == View.VISIBLE);
        assertEquals("No se ha podido leer la página", ShadowToast.getTextOfLatestToast());

        site.server.maintenance(false);
        main.findViewById(R.id.tv_calendario_bajar_mes).performClick();
        // The back arrow returns to the current month, which loads again now that maintenance is
        // off.
        showsMonth(main, month);
        assertFalse(blocks(main.findViewById(R.id.gv_calendario)).stream().allMatch(n -> n == 0));
    }

    /** The number of colour blocks in each day cell shown. */
    private static List<Integer> blocks(GridView grid) {
        // One count per laid-out cell, in grid order, including the blank cells before the first
        // day.
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            counts.add(((ViewGroup) grid.getChildAt(i).findViewById(R.id.ll_calendario_colores)).getChildCount());
        return counts;
    }

    /** Waits for the month to load (the arrows come back) and checks its title and day cells. */
    private static void showsMonth(ActividadPrincipal main, Calendar month) {
        // The arrow may not be inflated yet, so a null check comes before the visibility test.
        waitUntil(() -> main.findViewById(R.id.tv_calendario_subir_mes) != null
                && main.findViewById(R.id.tv_calendario_subir_mes).getVisibility() == View.VISIBLE);
        // The title is the month in the "MMMM yyyy" pattern of the default locale.
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()),
                ((TextView) main.findViewById(R.id.tv_calendario_fecha)).getText().toString());
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so (d + 5) % 7 gives 0 for Monday
        // (2) and 6 for Sunday (1).
        int blanks = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
        GridView grid = main.findViewById(R.id.gv_calendario);
        // The grid holds the blank cells plus one cell for each day of the month.
        assertEquals(blanks + month.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getCount());
    }

    private static int colour(View v) {
        // Requires the background to be a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }
}
