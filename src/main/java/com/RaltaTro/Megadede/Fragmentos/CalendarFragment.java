/*
 * Shows one month as a Monday-first grid of day cells, each marked with coloured blocks for the
 * episodes airing that day, plus a guide grid that maps each series title to its colour. Changing
 * month through the arrows recomputes the month bounds in updateMonthLabel, fades the grid out and
 * starts a CalendarLoader that fetches that range in the background. When the loader finishes, it
 * builds a new DayAdapter that inherits the previous adapter's title-to-colour list, so a series
 * keeps its colour across months. A layout listener on the grid then fades it back in and restores
 * the arrows. The fields month, year, firstWeekday and daysInMonth are shared between the fragment
 * and its inner classes and always describe the month last requested.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment {

    /**
     * firstWeekday is the weekday of the 1st counted Monday = 1 to Sunday = 7, which is also one
     * more than the number of empty cells before day 1; daysInMonth is the length of the displayed
     * month.
     */
    public int firstWeekday, daysInMonth;
    public String monthTitle;
    /**
     * Holds the listener added for the latest adapter, so that a later load can remove it before
     * it fires.
     */
    private View.OnLayoutChangeListener layoutListener;
    private long todayMillis, firstDayMillis, lastDayMillis;
    private AsyncTask loadTask;
    private View rootView;
    /**
     * month is 0-based as in Calendar, and 100 and 0 mean "not set yet", so the first
     * updateMonthLabel call fills them from the current date.
     */
    private int month = 100, year = 0;

    private void onDayClicked(View v) {

    }

    private void loadMonthEvents() {
        updateMonthLabel();
        // cancel(true) stops an earlier month's load from delivering its result, because AsyncTask
        // skips onPostExecute for a cancelled task, so only the month requested last reaches the
        // grid.
        if (loadTask != null) loadTask.cancel(true);
        // The third parameter, todayMillis, is passed but doInBackground reads only the first two.
        loadTask = new CalendarLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstDayMillis, lastDayMillis, todayMillis);
        // Fades the grid out and hides both arrows until the layout listener of the new adapter,
        // or a failed load, brings them back, so the month cannot change again mid-load.
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        rootView.findViewById(R.id.ll_calendario_animar).startAnimation(a);
        rootView.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.GONE);
        rootView.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.GONE);
        // A listener left from an earlier load is removed so it cannot fade the grid back in
        // before this month's adapter is set.
        if (layoutListener != null)
            rootView.findViewById(R.id.gv_calendario).removeOnLayoutChangeListener(layoutListener);
    }

    public void updateMonthLabel() {
        // Calendar.set only changes date fields, so firstDayMillis keeps the current time of day
        // rather than midnight; lastDayMillis is the last second of the month's last day.
        Calendar cal = Calendar.getInstance();
        // todayMillis is taken once and then kept, so it stays the moment the calendar was first
        // shown.
        if (todayMillis == 0L) todayMillis = cal.getTimeInMillis();
        if (month == 100) month = cal.get(Calendar.MONTH);
        if (year == 0) year = cal.get(Calendar.YEAR);
        cal.set(year, month, 1);
        firstDayMillis = cal.getTimeInMillis();
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so subtracting 1 and mapping 0 to 7 gives
        // Monday = 1 to Sunday = 7; e.g. a month starting on a Wednesday (4) gives 3.
        firstWeekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (firstWeekday == 0) firstWeekday = 7;
        cal.set(year, month, cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
        lastDayMillis = cal.getTimeInMillis();
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // cal is on the last day here, still in the same month, so the title names the month
        // shown, e.g. "marzo 2024" in a Spanish locale.
        monthTitle = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.getTime());
        TextView dateLabel = rootView.findViewById(R.id.tv_calendario_fecha);
        dateLabel.setText(monthTitle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmento_calendario, container, false);
        // Must follow the inflate, because updateMonthLabel and loadMonthEvents look up views
        // through rootView.
        loadMonthEvents();

        rootView.findViewById(R.id.tv_calendario_bajar_mes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month--;
                // Going back from January (0) gives -1, which wraps to December (11) of the
                // previous year.
                if (month == -1) {
                    year--;
                    month = 11;
                }
                loadMonthEvents();
            }
        });
        rootView.findViewById(R.id.tv_calendario_subir_mes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month++;
                // Going forward from December (11) gives 12, which wraps to January (0) of the
                // next year.
                if (month == 12) {
                    year++;
                    month = 0;
                }
                loadMonthEvents();
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loadTask.cancel(true);
    }

    /**
     * Fetches the events of one month in doInBackground and, on the UI thread, turns them into a
     * new DayAdapter for the grid. The result is 0 on success or an error code for ErrorMessages.
     */
    private class CalendarLoader extends AsyncTask<Long, Boolean, Integer> {

        /**
         * rangeStart and rangeEnd are written in doInBackground and read in onPostExecute to drop
         * events outside the month.
         */
        long rangeStart, rangeEnd;
        JSONArray events = new JSONArray();

        /**
         * The listener shows the grid again once it has laid out the new adapter, and then removes
         * the listener stored in layoutListener, which is this one, so it runs only once per load.
         */
        private View.OnLayoutChangeListener createLayoutListener(final GridView grid, final View anim) {
            return new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Skips the UI work when the fragment has left its activity or the activity is
                    // closing.
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                    anim.startAnimation(a);
                    rootView.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.pb_carg_catalogo).setVisibility(View.GONE);
                    grid.removeOnLayoutChangeListener(layoutListener);
                }
            };
        }

        @Override
        protected Integer doInBackground(Long... params) {
            HttpRequest request = new HttpRequest();
            // the range starts one day before the first day of the month, so that events of the
            // first day earlier than the current time of day pass
            rangeStart = params[0] - 86400000L;
            rangeEnd = params[1];
            // The request covers params[0] to params[1], the month's bounds in milliseconds, and
            // passes a fixed UTC offset for both ends.
            int result = request.fetch("https://www.megadede.com/series/calendar?from=" + params[0] + "&to=" + params[1] + "&utc_offset_from=-120&utc_offset_to=-120");
            // Non-zero codes from fetch, 4 for a reply with success 0 and 7 for an unreadable one
            // are turned into text by ErrorMessages in onPostExecute.
            if (result != 0) return result;
            try {
                JSONObject json = new JSONObject(request.getBody());
                if (json.getInt("success") == 0) return 4;
                events = json.getJSONArray("result");
            } catch (JSONException e) {
                // A malformed reply is a page that could not be read.
                return 7;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                int eventCount = events.length();
                // Each entry is {id, title, day of month, url}; DayAdapter matches cells on index
                // 2 and picks colours by index 1.
                ArrayList<String[]> eventData = new ArrayList<>(eventCount);
                Calendar cal = Calendar.getInstance();
                for (int i = 0; i < eventCount; i++) {
                    try {
                        JSONObject event = events.getJSONObject(i);
                        String[] details = new String[4];
                        long eventStart = event.getLong("start");
                        if (eventStart < rangeStart || eventStart > rangeEnd) continue;
                        cal.setTimeInMillis(eventStart);
                        // One of the day before the month, let through for its time of day, has no
                        // cell in this month.
                        if (cal.get(Calendar.MONTH) != month) continue;
                        details[2] = Long.toString(cal.get(Calendar.DAY_OF_MONTH));
                        details[0] = event.getString("id");
                        details[1] = event.getString("title");
                        details[3] = event.getString("url");
                        eventData.add(details);
                    } catch (JSONException e) {
                        // An event without its fields is left out.
                        e.printStackTrace();
                    }
                }
                // days is {firstWeekday, daysInMonth}, the order both DayAdapter constructors
                // read.
                Integer[] days = new Integer[2];
                days[0] = firstWeekday;
                days[1] = daysInMonth;
                final GridView grid = rootView.findViewById(R.id.gv_calendario);
                DayAdapter newAdapter, adapter = (DayAdapter) grid.getAdapter();
                if (adapter == null) {
                    newAdapter = new DayAdapter(getActivity(), eventData, days);
                } else {
                    // The previous adapter's colour list is handed on, so titles seen in an
                    // earlier month keep the same colour and new ones are added to the same list.
                    newAdapter = new DayAdapter(getActivity(), eventData, days, adapter.getGuideEntries());
                }
                final View animated = rootView.findViewById(R.id.ll_calendario_animar);
                if (animated != null) {
                    // If the fade-out started by loadMonthEvents has finished, or there is none,
                    // the adapter is set at once; otherwise it is set when that animation ends, so
                    // the new month never appears under the fade-out.
                    if (animated.getAnimation() == null || animated.getAnimation().hasEnded()) {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        layoutListener = createLayoutListener(grid, animated);
                        grid.addOnLayoutChangeListener(layoutListener);
                        grid.setAdapter(newAdapter);
                    } else {
                        final DayAdapter finalAdapter = newAdapter;
                        animated.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (getActivity() == null || getActivity().isFinishing())
                                    return;
                                layoutListener = createLayoutListener(grid, animated);
                                grid.addOnLayoutChangeListener(layoutListener);
                                grid.setAdapter(finalAdapter);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                }
            } else {
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), result), Toast.LENGTH_SHORT).show();
                // The arrows come back, so the user can move to another month or load this one again.
                rootView.findViewById(R.id.tv_calendario_subir_mes).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tv_calendario_bajar_mes).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pb_carg_catalogo).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists the pairs of series title and colour in the guide grid, one cell per pair showing the
     * title and a swatch of the colour.
     */
    private class GuideAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<Pair> guideEntries;

        GuideAdapter(Context context, ArrayList<Pair> guideEntries) {
            this.context = context;
            this.guideEntries = guideEntries;
        }

        ArrayList<Pair> getEntries() {
            return guideEntries;
        }

        @Override
        public int getCount() {
            return guideEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a recycled view is only handed back for the
            // same position.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return guideEntries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.elemento_guia, null);
            }
            if (getEntries() != null && getEntries().size() > 0) {
                Pair entry = (Pair) getEntries().get(position);
                ((TextView) convertView.findViewById(R.id.tv_calendario_guia_titulo)).setText(entry.first.toString());
                // entry.second holds the colour int that DayAdapter.colorFor stored.
                convertView.findViewById(R.id.v_calendario_guia_color).setBackgroundColor((Integer) entry.second);
            }
            return convertView;
        }
    }

    /**
     * Lays out one month: cells before day 1 stay empty, and every later cell shows its day
     * number, up to a few colour blocks for its events and a "+n" label when more do not fit.
     */
    private class DayAdapter extends BaseAdapter {
        View.OnClickListener dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDayClicked(v);
            }
        };
        private LayoutInflater inflater;
        private Context context;
        /**
         * These hold the values from days in the constructor, not the fragment's fields, so the
         * adapter keeps the month it was built for.
         */
        private int firstWeekday, dayCount;
        private ArrayList<Pair> guideEntries;
        private ArrayList<String[]> events;

        DayAdapter(Context ctx, ArrayList<String[]> evts, Integer[] days) {
            context = ctx;
            events = evts;
            dayCount = days[1];
            firstWeekday = days[0];
            guideEntries = new ArrayList<>();
        }

        /**
         * The guide list passed in is used, not copied, so colours added by this adapter also land
         * in the previous adapter's list.
         */
        DayAdapter(Context ctx, ArrayList<String[]> evts, Integer[] days, ArrayList<Pair> guide) {
            context = ctx;
            events = evts;
            dayCount = days[1];
            firstWeekday = days[0];
            guideEntries = guide;
        }

        /**
         * Takes the text before the last space preceding the last "x", e.g. "Some Show 2x10" gives
         * "Some Show". A title without such a space is taken whole.
         */
        int colorFor(String title) {
            int end = title.lastIndexOf(" ", title.lastIndexOf("x"));
            String base = end == -1 ? title : title.substring(0, end);
            for (Pair p : guideEntries)
                if (p.first.toString().equals(base)) return (Integer) p.second;
            // A title not seen before gets a random opaque colour, which is stored so later calls
            // for the same base title return it.
            Random r = new Random();
            int color = Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256));
            Pair entry = Pair.create(base, color);
            guideEntries.add(entry);
            return color;
        }

        ArrayList<String[]> getEvents() {
            return events;
        }

        ArrayList<Pair> getGuideEntries() {
            return guideEntries;
        }

        void refreshGuide() {
            // The guide grid belongs to the activity layout, so context must be the hosting
            // Activity; any guide entries added while binding cells become visible on the next
            // call.
            GridView guideView = ((Activity) context).findViewById(R.id.gv_guia);
            if (guideEntries.size() > 0) {
                guideView.setVisibility(View.VISIBLE);
                guideView.setAdapter(new GuideAdapter(context, guideEntries));
            } else {
                guideView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            // Empty leading cells plus the month's days; e.g. firstWeekday 3 and 30 days give 32
            // cells, two of them empty.
            return firstWeekday + dayCount - 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return firstWeekday + dayCount - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.elemento_calendario, null);
            }
            if (getEvents() != null) {
                // Turns a position into a day number, which is zero or less for the leading empty
                // cells; e.g. with firstWeekday 3, position 2 is day 1.
                int day = position + 2 - firstWeekday;
                if (day > 0) {
                    GridLayout eventContainer = convertView.findViewById(R.id.ll_calendario_colores);
                    convertView.setVisibility(View.VISIBLE);
                    // A cell bound again for its day starts without the blocks and label of before.
                    eventContainer.removeAllViews();
                    convertView.findViewById(R.id.tv_calendario_mas_elementos).setVisibility(View.GONE);
                    int eventsPerDay = 0;
                    for (String[] evt : events) {
                        if (Integer.parseInt(evt[2]) == day) {
                            // Once the container holds 8 children, the next event hides children 3
                            // and 7 and sets the counter to 2. That event and every later one then
                            // raise the counter shown as "+n". E.g. a 9th event shows "+3" and a
                            // 10th "+4".
                            if (eventContainer.getChildCount() == 8)
                                if (eventsPerDay < 3) {
                                    eventContainer.getChildAt(3).setVisibility(View.INVISIBLE);
                                    eventContainer.getChildAt(7).setVisibility(View.INVISIBLE);
                                    eventsPerDay = 2;
                                }
                            if (eventsPerDay >= 2) {
                                TextView extra = convertView.findViewById(R.id.tv_calendario_mas_elementos);
                                eventsPerDay++;
                                extra.setText("+" + eventsPerDay);
                                convertView.findViewById(R.id.tv_calendario_mas_elementos).setVisibility(View.VISIBLE);
                            } else {
                                LayoutInflater.from(context).inflate(R.layout.elemento_calendario_color, eventContainer);
                                eventContainer.getChildAt(eventContainer.getChildCount() - 1).setBackgroundColor(colorFor(evt[1]));
                            }
                        }
                    }
                    ((TextView) convertView.findViewById(R.id.tv_calendario_dia)).setText(Integer.toString(day));
                    convertView.setOnClickListener(dayClickListener);
                    // The day number is stored as the tag, where the click listener can read which
                    // day was tapped.
                    convertView.setTag(day);
                }
            }
            // Runs for every cell bound, so the guide reflects colours assigned while binding.
            refreshGuide();
            return convertView;
        }
    }
}
