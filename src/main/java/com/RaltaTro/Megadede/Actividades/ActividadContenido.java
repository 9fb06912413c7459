/*
 * Shows the detail screen for one title from a megadede URL, which is either a film or documentary
 * or a series or TV show, in three swipeable tabs. onCreate takes the URL from a view intent or
 * from extras, sets contentType from the URL path and starts ContentLoadTask. That task fetches
 * the page, then either the links or the season list, then the comments, and stores them in public
 * fields that the tab fragments read. When it finishes, it pushes the data into whichever tab
 * fragments TabsAdapter has cached. For series, an episode's links or comments open in a top
 * fragment tagged "fragmentoEncima" above the tabs, and the back press animates it closed. Every
 * background task is kept in one list so back navigation and onDestroy can cancel it.
 */
package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.RaltaTro.Megadede.CustomViews.ExpandAnimation;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Elementos.Aporte;
import com.RaltaTro.Megadede.Elementos.Comment;
import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Fragmentos.CommentsFragment;
import com.RaltaTro.Megadede.Fragmentos.InfoFragment;
import com.RaltaTro.Megadede.Fragmentos.SeasonsFragment;
import com.RaltaTro.Megadede.Fragmentos.VerOnlineFragment;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;
import com.RaltaTro.Megadede.VideoActionHandler;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.network.PageParser;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.cast.framework.CastContext;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;

public class ActividadContenido extends CustomActivity implements AbsListView.OnScrollListener {
    /**
     * Holds the most recently started links task; each one is also added to tasks.
     */
    private AsyncTask<String, Void, Integer> linksTask;
    /**
     * Each task started here is added and never removed, so cancelTasks reaches every task started
     * by this activity, including finished ones.
     */
    private ArrayList<AsyncTask> tasks = new ArrayList<>();
    /**
     * Height of the tab strip, measured the first time a top fragment is shown and 0 until then;
     * closeFragment grows the strip back to this height.
     */
    public int contentHeight;
    /**
     * Every episode of every season, filled by ContentLoadTask for series only; null before
     * loading and after onDestroy.
     */
    public ArrayList<Aporte> episodes;
    /**
     * A URL that matches neither pattern in onCreate keeps the default 0 and is handled as a
     * series.
     */
    public int contentType;
    public ArrayList<Enlace> links;
    /**
     * Only read in this class, by updateLinks(true).
     */
    public ArrayList<Enlace> alternateLinks;
    public ArrayList<Comment> comments;
    public String[] contentData;
    /**
     * Decides what back does: close the top fragment, or finish the activity.
     */
    public boolean topFragmentShown = false;
    /**
     * Created in onCreate or onPostResume, paused in onPause and resumed in onPostResume.
     */
    private VideoActionHandler adManager;
    /**
     * Season used to filter episodes in updateLinks and to build the episode title in showEpisode.
     */
    public int season = 1;
    public int contentId;
    public String url;
    public String title;
    public Video video;
    public String token;
    /**
     * 0 makes the next replaced top fragment slide in from the left, 1 from the right, and any
     * other value uses no custom animation.
     */
    private int animDirection;
    public TabsAdapter contentAdapter;
    /**
     * Zero-based index into the current season's episode list; updateLinks compares it against
     * that list's size.
     */
    public int currentEpisode;
    /**
     * Set by ContentLoadTask once it finishes, on success or failure, and cleared in onDestroy.
     */
    public boolean loaded = false;

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        // Ads are paused before the superclass pause runs.
        if (adManager != null)
            adManager.pause();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Resumes the existing handler; one is created here only if none exists yet.
        if (adManager != null) {
            adManager.resume();
        } else {
            adManager = new VideoActionHandler(ActividadContenido.this);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_contenido);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Window transition overlap settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setAllowEnterTransitionOverlap(false);
            getWindow().setAllowReturnTransitionOverlap(false);
        }
        this.supportPostponeEnterTransition();

        if (adManager == null) {
            adManager = new VideoActionHandler(ActividadContenido.this);
        }
        Intent intent = getIntent();
        Log.d("P-log", "INTENT!! " + intent);
        // A view intent carries only the URL in its data. Otherwise the URL, the id (defaulting to
        // 0), an optional cover bitmap and an optional title come from extras.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            this.url = intent.getDataString();
        } else {
            this.url = intent.getStringExtra("url");
            this.contentId = intent.getIntExtra("id", 0);
            if (intent.hasExtra("portada"))
                InfoFragment.coverBitmap = intent.getParcelableExtra("portada");
            if (intent.hasExtra("title"))
                setTitle(intent.getStringExtra("title"));
        }
        // Without a URL nothing can be loaded, so an error toast is shown and the method returns
        // before any view setup.
        if (url == null) {
            Toast.makeText(this, "Ha ocurrido un error inesperado", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // 1 = film or documentary, 0 = series or TV show
            if (url.contains("megadede.com/peli/") || this.url.contains("megadede.com/docu/"))
                this.contentType = 1;
            else if (url.contains("megadede.com/serie/") || this.url.contains("megadede.com/tvshow/"))
                this.contentType = 0;
        }

        // With no default cookie handler and no premium flag, the login screen is opened with this
        // URL as its data and this activity finishes.
        if (CookieHandler.getDefault() == null && !MyAPP.premium) {
            Intent i = new Intent(this, ActividadLogin.class);
            i.setData(Uri.parse(this.url));
            startActivity(i);
            finish();
        }

        // The adapter is attached before loading starts, so the tab fragments can exist and be
        // cached by the time results arrive. The refresh methods skip fragments that are not
        // cached.
        ViewPager contentViewPager = (ViewPager) findViewById(R.id.vp_contenido);
        contentAdapter = new TabsAdapter(getSupportFragmentManager());
        contentViewPager.setAdapter(contentAdapter);

        SmartTabLayout contentTabs = (SmartTabLayout) findViewById(R.id.st_contenido);
        contentTabs.setViewPager(contentViewPager);

        // The Cast mini controller goes into the ad container only when casting is ready. A
        // RuntimeException from the Cast setup is caught and printed, so the screen still opens
        // without it.
        if (MyAPP.castReady) {
            try {
                CastContext.getSharedInstance(this);
                getLayoutInflater().inflate(R.layout.fragmento_minicontroller_chromecast, (ViewGroup) findViewById(R.id.ll_ads_contenido), true);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        AsyncTask<String, Boolean, Integer> contentTask = new ContentLoadTask(this);
        // The thread pool executor lets this task run alongside links tasks instead of queuing
        // behind them on AsyncTask's default serial executor.
        contentTask = contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.url);
        tasks.add(contentTask);

        UserData user = UserData.getInstance();
        // With no user data the activity finishes. Otherwise a banner is added for users who are
        // not ad-free, with its height converted from dp to pixels.
        if (user == null) {
            finish();
        } else if (!user.isAdFree()) {
            AppLovinAdView adView = new AppLovinAdView(AppLovinAdSize.BANNER, this);
            ViewGroup adlyout = (ViewGroup) findViewById(R.id.ll_ads_contenido);
            adlyout.addView(adView);
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(this, AppLovinAdSize.BANNER.getHeight()));
            adView.setLayoutParams(adParams);
            adView.loadNextAd();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the user starts dragging a list, whichever view holds focus loses it.
        if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    /**
     * getSeason() is used as the season number. A new list is built on each call, and this.episodes
     * must already be loaded.
     */
    public ArrayList<Aporte> episodesOfSeason(int i) {
        ArrayList<Aporte> episodes = new ArrayList<>();
        for (Aporte episodio : this.episodes) {
            // For example, with episodes in seasons 1, 2 and 2, a call with 2 returns the two
            // season 2 episodes in their original order.
            if (episodio.getSeason() == i)
                episodes.add(episodio);
        }
        return episodes;
    }

    /**
     * Runs two 700 ms animations together: the fragment's view shrinks from its height to 0 while
     * the tab strip grows from 0 to contentHeight. The fragment is removed only when the strip
     * animation ends, so if the strip view is not found the fragment stays attached.
     */
    public void closeFragment(final Fragment fragment) {
        final View fragmentView = fragment.getView();
        if (fragmentView != null) {
            ExpandAnimation animation = new ExpandAnimation(fragmentView);
            animation.setHeightRange(fragmentView.getHeight(), 0);
            animation.setDuration(700);
            fragmentView.startAnimation(animation);
        }
        View contentFrame = findViewById(R.id.st_contenido);
        if (contentFrame != null) {
            ExpandAnimation animation = new ExpandAnimation(contentFrame);
            animation.setHeightRange(0, contentHeight);
            animation.setDuration(700);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeTopFragment();
                    // The animate flag is set on the closed VerOnlineFragment instance after its
                    // removal is committed.
                    if (fragment.getClass().equals(VerOnlineFragment.class)) {
                        ((VerOnlineFragment) fragment).animate = true;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contentFrame.startAnimation(animation);
        }
    }

    /**
     * Three fixed pages: 0 is info, 1 is seasons for series or online viewing for films, and 2 is
     * comments. Live fragments are cached by position so the activity can push loaded data into
     * them.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter {
        SparseArray<Fragment> fragmentCache = new SparseArray<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For films, position 0 falls through to the final return and gets "Información".
            if (contentType == 0) {
                switch (position) {
                    case 0:
                        return "Información";
                    case 1:
                        return "Capítulos";
                    case 2:
                        return "Comentarios";
                }
            } else {
                switch (position) {
                    case 1:
                        return "Ver online";
                    case 2:
                        return "Comentarios";
                }
            }
            return "Información";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Caching here rather than in getItem also catches fragments the state adapter
            // restores itself, because restored fragments come back through instantiateItem
            // without a getItem call.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry makes getCachedFragment return null for destroyed pages, so the
            // refresh methods skip them.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    if (contentType == 0)
                        return new SeasonsFragment();
                    else
                        return new VerOnlineFragment();
                case 2:
                    return new CommentsFragment();
            }
            // Position 0 and any position not handled above get the info fragment.
            return InfoFragment.newInstance(contentType);
        }

        public Fragment getCachedFragment(int pos) {
            return fragmentCache.get(pos);
        }
    }

    /**
     * The parsed links replace this.links and, on success, are shown through updateLinks(false).
     * The id is stamped on every link as its chapter id.
     */
    public void loadLinks(String url, long id) {
        linksTask = new LinksLoadTask(id);
        linksTask = linksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        tasks.add(linksTask);
    }

    public void updateLinks(boolean onlyAlternate) {
        ArrayList<Enlace> showedlinks;
        VerOnlineFragment vof;
        // Films show links in the cached tab at page 1. Series show them in the top fragment, and
        // only once that fragment has a view. If neither target exists, the method returns with
        // nothing shown.
        if (this.contentType == 1) {
            vof = (VerOnlineFragment) contentAdapter.getCachedFragment(1);
            if (vof == null)
                return;
            if (!onlyAlternate)
                showedlinks = this.links;
            else
                showedlinks = alternateLinks;
        } else {
            vof = (VerOnlineFragment) getSupportFragmentManager().findFragmentByTag("fragmentoEncima");
            if (vof == null || vof.getView() == null)
                return;
            Integer[] data = new Integer[4];
            ArrayList<Aporte> currentEpisodes = episodesOfSeason(this.season);
            if (this.currentEpisode != 0)
                data[0] = 1;
            else
                data[0] = 0;
            if (this.currentEpisode != currentEpisodes.size())
                data[1] = 1;
            else
                data[1] = 0;
            if (this.currentEpisode < currentEpisodes.size()) {
                data[2] = currentEpisodes.get(this.currentEpisode).getSeen();
                data[3] = (int) currentEpisodes.get(this.currentEpisode).getId();
            }
            if (!onlyAlternate)
                showedlinks = this.links;
            else
                showedlinks = alternateLinks;
        }
        vof.showLinks(showedlinks);
    }

    /**
     * The first call adds a VerOnlineFragment into ly_enlaces_serie with its animate flag set.
     * Later calls replace it in the same container without that flag, sliding by animDirection;
     * for example, 1 makes the new one enter from the right while the old one exits to the left.
     */
    public void showTopFragment(String[] linksData) {
        this.topFragmentShown = true;
        // Measured only once, so later calls keep the first height, which closeFragment restores.
        if (contentHeight == 0) {
            contentHeight = (findViewById(R.id.st_contenido)).getHeight();
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment topFragment = fm.findFragmentByTag("fragmentoEncima");
        if (topFragment == null) {
            FragmentTransaction t = fm.beginTransaction();
            VerOnlineFragment verOnline = VerOnlineFragment.newInstance(linksData);
            verOnline.setAnimate(true);
            t.add(R.id.ly_enlaces_serie, verOnline, "fragmentoEncima");
            t.commit();
        } else {
            FragmentTransaction t = fm.beginTransaction();
            if (animDirection == 0)
                t.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            if (animDirection == 1)
                t.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            int containerId = fm.findFragmentByTag("fragmentoEncima").getId();
            VerOnlineFragment linksFragment = VerOnlineFragment.newInstance(linksData);
            linksFragment.setAnimate(false);
            t.replace(containerId, linksFragment, "fragmentoEncima");
            t.commit();
        }
    }

    /**
     * Matches on the episode's number, not on its list position. If no episode matches, a default
     * six-entry array is returned whose index 3 holds "0" rather than "false".
     */
    public String[] getEpisodeData(int temporada, int episodio) {
        ArrayList<Aporte> episodes = episodesOfSeason(temporada);

        for (Aporte e : episodes) {
            if (e.getNumber() == episodio) {
                return buildEpisodeInfo(e);
            }
        }
        return new String[]{"Title", "false", "false", "0", "0", "0"};
    }

    /**
     * Index 1 and index 2 say whether a previous and a next episode exist, going by the number's
     * position in its season. For example, in a 10-episode season, episode 1 gives position 0, so
     * previous is "false" and next is "true" (0 < 9). Episode 10 gives position 9, so previous is
     * "true" and next is "false". Numbers are assumed to run from 1 to the season's size.
     */
    public String[] buildEpisodeInfo(Aporte e) {
        String[] linksValues = {"Title",
                "false" /*Anterior*/,
                "false" /*Siguiente*/,
                "false" /*Marcado*/,
                "0" /*Id aporte*/,
                "0" /*Id capitulo*/};
        int actualEpisode = e.getNumber() - 1;
        linksValues[0] = e.getNumber() + " - " + e.getText();
        if (actualEpisode > 0) linksValues[1] = "true";
        if (actualEpisode < episodesOfSeason(e.getSeason()).size() - 1) linksValues[2] = "true";
        linksValues[3] = Boolean.toString(e.getSeen() == 1);
        linksValues[4] = Long.toString(e.getId());
        linksValues[5] = Integer.toString(e.getNumber() - 1);
        return linksValues;
    }

    public void refreshChapters() {
        // Page 1 is cast to SeasonsFragment, the type getItem creates there when contentType is 0.
        SeasonsFragment seasons = ((SeasonsFragment) contentAdapter.getCachedFragment(1));
        if (seasons != null)
            seasons.reloadSeasons();
    }

    public void setAnimDirection(int direction) {
        this.animDirection = direction;
    }

    /**
     * Opens the episode's comments as the top fragment. Its title uses this activity's season
     * field, not the episode's own season; for example, season 2 and episode 5 give "2x5 - "
     * followed by the episode text. If a top fragment already exists, nothing is added, but
     * topFragmentShown is still set.
     */
    public void showEpisode(Aporte episode) {
        final long comentid = episode.getId();
        this.topFragmentShown = true;
        if (contentHeight == 0) {
            contentHeight = (findViewById(R.id.st_contenido)).getHeight();
        }
        FragmentManager sfm = getSupportFragmentManager();
        Fragment sFragment = sfm.findFragmentByTag("fragmentoEncima");
        if (sFragment == null) {
            String title = this.season + "x" + episode.getNumber() + " - " + episode.getText();
            FragmentTransaction topFragmentTransaction = sfm.beginTransaction();
            topFragmentTransaction.add(R.id.ly_enlaces_serie, CommentsFragment.newInstance(comentid, title), "fragmentoEncima");
            topFragmentTransaction.commit();
        }
    }

    public void refreshComments() {
        // Page 2 always holds a CommentsFragment.
        CommentsFragment comments = (CommentsFragment) contentAdapter.getCachedFragment(2);
        if (comments != null) {
            comments.showComments(this.comments);
        }
    }

    public void refreshInfo() {
        InfoFragment info = (InfoFragment) contentAdapter.getCachedFragment(0);
        if (info != null) {
            // The loading indicator is hidden only when the fragment's view exists.
            info.bindContent();
            if (info.getView() != null)
                info.getView().findViewById(R.id.pb_cargando).setVisibility(View.GONE);
        }
    }

    public VideoActionHandler getAdManager() {
        return adManager;
    }

    public void removeTopFragment() {
        FragmentManager sfm = getSupportFragmentManager();
        Fragment sFragment = sfm.findFragmentByTag("fragmentoEncima");
        if (sFragment != null) {
            FragmentTransaction topFragmentTransaction = sfm.beginTransaction();
            topFragmentTransaction.remove(sFragment);
            topFragmentTransaction.commit();
        }

    }

    public void cancelTasks() {
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                // cancel(true) also interrupts a running task. A cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so its results are not pushed to the
                // screen.
                tasks.get(i).cancel(true);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.compartir, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back, so it closes an open top fragment before it leaves the
            // activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_compartir:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The share text depends on the kind of URL; a URL that matches none of them
                // shares an empty text.
                String text = "";
                if(url.contains("megadede.com/peli/"))
                    text = "Mira esta película en megadede: " + url;
                else if(url.contains("megadede.com/docu/"))
                    text = "Mira este documental en megadede: " + url;
                else if(url.contains("megadede.com/serie/"))
                    text = "Mira esta serie en megadede: " + url;
                else if(url.contains("megadede.com/tvshow/"))
                    text = "Mira este programa de televisión en megadede: " + url;
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Compartir via"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onDestroy() {
        // Tasks are cancelled first, so their onPostExecute does not run against this destroyed
        // activity.
        cancelTasks();
        episodes = null;
        links = null;
        comments = null;
        contentData = null;
        loaded = false;
        super.onDestroy();
    }

    public void onBackPressed() {
        // With a top fragment open, back animates it closed and cancels all tasks, including
        // ContentLoadTask if it is still loading. Otherwise the activity finishes, running its
        // return transition.
        if (this.topFragmentShown) {
            FragmentManager sfm = getSupportFragmentManager();
            Fragment sFragment = sfm.findFragmentByTag("fragmentoEncima");
            if (sFragment != null) {
                closeFragment(sFragment);
            }
            topFragmentShown = false;
            cancelTasks();
        } else {
            supportFinishAfterTransition();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Gives the inner tasks this activity as their context.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Fetches up to three resources in sequence: the title page, then the film links or nothing
     * extra for series, then the comments. A non-zero exit code from any fetch stops the sequence
     * and is returned. The result fields are written on the background thread and read on the main
     * thread in onPostExecute.
     */
    private class ContentLoadTask extends AsyncTask<String, Boolean, Integer> {
        private HttpRequest parser;
        public Activity activity;

        ContentLoadTask(Activity activity) {
            this.activity = activity;
            this.parser = new HttpRequest();

        }

        @Override
        protected Integer doInBackground(String... strings) {

            List<Pair<String, String>> headers = new ArrayList<>(1);
            // The Referer header is set to the title's own URL before the first fetch;
            // parser.reset() runs before each later fetch.
            headers.add(new Pair("Referer", url));
            parser.setHeaders(headers);
            parser.enableJsonParsing();
            int exitcode = parser.fetch(url);
            if (exitcode != 0)
                return exitcode;
            // contentData holds the parsed details by index: 0 title, 1 page token, 6 numeric
            // content id (used in URLs and parsed as int), 9 big image, 10 image.
            contentData = new PageParser().parseDetails(parser.getBody());
            // A parsed title of "Error" skips the other fetches and turns into exit code 7.
            if (!contentData[0].equals("Error")) {
                if (contentType == 1) {
                    parser.reset();
                    exitcode = parser.fetch("https://www.megadede.com/aportes/4/" + contentData[6]);
                    if (exitcode != 0)
                        return exitcode;
                    links = new PageParser().parseLinks(parser.getBody());
                } else {
                    episodes = new PageParser().parseSeasons(parser.getBody());
                }
                parser.reset();
                // The comments endpoint uses type 5 for series and 4 for films, followed by the
                // numeric content id.
                exitcode = parser.fetch("https://www.megadede.com/comments/get/" + (contentType == 0 ? "5" : "4") + "/" + contentData[6]);
                if (exitcode != 0)
                    return exitcode;
                comments = new PageParser().parseComments(parser.getBody());
            } else {
                exitcode = 7;
            }
            return exitcode;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // On success, the title, id, token and a Video for the title are published and the
            // cached tabs are refreshed. On failure, an error toast is shown and the back press
            // either closes the top fragment or finishes the activity.
            if (integer == 0) {
                setTitle(contentData[0]);
                contentId = Integer.parseInt(contentData[6]);
                token = contentData[1];
                video = new Video()
                        .setTitle(contentData[0])
                        .setImgUrl(contentData[10])
                        .setBigImgUrl(contentData[9])
                        .setContainerUrl(url)
                        .setCapituloId(contentId);

                refreshInfo();
                refreshComments();
                if (contentType == 0)
                    refreshChapters();
                else
                    updateLinks(false);
            } else {
                Toast.makeText(activity, ErrorMessages.getMessage(getActivity(), integer), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
            // Exit code 5 also logs the user out and opens the login screen with this title's URL.
            if (integer == 5) {
                Utils.forActivity(
                        getActivity()).logout(
                        new Intent(getActivity(), ActividadLogin.class)
                                .setData(Uri.parse(url)));
            }
            // Set in every outcome, so loaded means the load finished, not that it succeeded.
            loaded = true;
        }
    }

    private class LinksLoadTask extends AsyncTask<String, Void, Integer> {
        private HttpRequest parser;

        /**
         * -1 means the parsed links keep the chapter ids they came with.
         */
        private long chapterId = -1;

        private String html;

        /**
         * chapterId stays -1 when no id is given, and then the links keep their own chapter ids.
         */
        LinksLoadTask(Long... values) {
            if (values[0] != null)
                chapterId = values[0];
            parser = new HttpRequest();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // The links URL is fetched on its own: the activity URL stays the title's, for sharing
            // and login redirects.
            parser.enableJsonParsing();
            int exitcode = parser.fetch(strings[0]);
            if (exitcode != 0)
                return exitcode;
            html = parser.getBody();
            links = new PageParser().parseLinks(html);
            // Each parsed link carries the given episode id.
            if (chapterId != -1) {
                for (Enlace l : links) {
                    l.setCapituloId(chapterId);
                }
            }

            return exitcode;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (integer == 0) {
                updateLinks(false);
            } else {
                Toast.makeText(getActivity(), ErrorMessages.getMessage(getActivity(), integer), Toast.LENGTH_SHORT).show();
            }

            if (integer == 5) {
                Intent i = new Intent(getActivity(), ActividadLogin.class);
                i.setData(Uri.parse(url));
                Utils.forActivity(getActivity()).logout(i);
            }
            // The pb_cargando indicator is hidden in every outcome, looked up from the activity's
            // whole view tree.
            findViewById(R.id.pb_cargando).setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Disconnecting stops a network read that is still running when the task is cancelled.
            if (parser != null)
                parser.disconnect();
        }
    }
}
