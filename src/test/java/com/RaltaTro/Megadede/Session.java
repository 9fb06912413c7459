package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import com.RaltaTro.Megadede.Actividades.ActividadLogin;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.google.android.material.navigation.NavigationView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.RaltaTro.Megadede.Downloader.bizs.DownloadManager;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.Fragmentos.AgreementDialogFragment;
import com.RaltaTro.Megadede.Fragmentos.InfoFragment;
import com.RaltaTro.Megadede.Fragmentos.SettingsFragment;
import com.RaltaTro.Megadede.Fragmentos.UpdateDialog;
import com.RaltaTro.Megadede.Servers.descriptors.RetrofitApiClient;
import com.google.android.gms.cast.framework.CastContext;
import com.raizlabs.android.dbflow.config.FlowManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Logs in through the app's own login screen and captcha dialog, as a person would. */
final class Session {
    static final String EMAIL = "ana@example.com", PASSWORD = "ana12345";

    private Session() {
    }

    static ActividadLogin openLogin() {
        ActividadLogin login = Robolectric.buildActivity(ActividadLogin.class).setup().get();
        waitUntil(() -> login.findViewById(R.id.tv_register_4).isEnabled());
        return login;
    }

    /** Fills the form and opens the captcha dialog; the terms were accepted before. */
    static DialogFragment submit(ActividadLogin login, String user, String password, boolean autologin) {
        ((EditText) login.findViewById(R.id.ET_Username)).setText(user);
        ((EditText) login.findViewById(R.id.ET_Password)).setText(password);
        ((CheckBox) login.findViewById(R.id.auto_login)).setChecked(autologin);
        login.findViewById(R.id.btlogin).performClick();
        return captchaDialog(login);
    }

    static DialogFragment captchaDialog(ActividadLogin login) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("fr_captcha");
        waitUntil(() -> ((ImageView) dialog.getDialog().findViewById(R.id.iv_captcha)).getDrawable() != null);
        return dialog;
    }

    static void answer(DialogFragment dialog, String captcha) {
        ((EditText) dialog.getDialog().findViewById(R.id.et_captcha)).setText(captcha);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Agreement", Context.MODE_PRIVATE)
                .edit().putBoolean("agree", true).apply();
    }

    /** Logs Ana in and returns the intent of the main screen that the login starts. */
    static Intent logIn(SiteRule site, boolean autologin) {
        return logIn(site, EMAIL, PASSWORD, autologin);
    }

    static Intent logIn(SiteRule site, String email, String password, boolean autologin) {
        acceptTerms();
        ActividadLogin login = openLogin();
        answer(submit(login, email, password, autologin), site.server.lastCaptchaAnswer());
        return started(ActividadPrincipal.class);
    }

    /**
     * What a restart of the app's process forgets: the app's statics (the current user, the main
     * screen's section and loads, the flags set after the login, the singletons that keep the
     * context of their first caller, such as the downloader, the databases and the link resolvers),
     * the tasks queued on AsyncTask's serial executor, the folders that the file provider keeps
     * (each test has its own) and the cookie handler. MyAPP.onCreate has already run with the old
     * singletons, so what it sets up with them is set up again.
     */
    static void restart() {
        ActividadPrincipal.cancelAllTasks();
        ActividadPrincipal.loadingTasks.clear();
        ActividadPrincipal.backgroundTasks.clear();
        // AsyncTask.execute runs its tasks one after another (ExpandAnimation queues one that sleeps
        // 600 ms for each frame, a PermissionWaiter may never end): an earlier test's would hold
        // this test's back.
        Executor serial = ReflectionHelpers.getStaticField(AsyncTask.class, "sDefaultExecutor");
        synchronized (serial) {
            ((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).clear();
        }
        ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor",
                ReflectionHelpers.callConstructor(serial.getClass()));

        for (Class<?> c : new Class<?>[]{UserData.class, VideoQueue.class, LinkResolver.class, RetrofitApiClient.class,
                VideoDatabase.class, DownloadManager.class, CastContext.class,
                ReflectionHelpers.loadClass(Session.class.getClassLoader(), "com.RaltaTro.Megadede.Downloader.bizs.DownloadRepository")})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(VideoMan.class, "videoManager", null);
        ReflectionHelpers.setStaticField(VideoDownloaderQueue.class, "videoDownloaderQueue", null);
        ReflectionHelpers.setStaticField(FlowManager.class, "database", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FlowManager.class, "adapters")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(ActividadPrincipal.class, "currentSection", 0);
        ReflectionHelpers.setStaticField(AgreementDialogFragment.class, "agreed", false);
        ReflectionHelpers.setStaticField(UpdateDialog.class, "downloadStarted", false);
        ReflectionHelpers.setStaticField(SettingsFragment.class, "activity", null);
        ReflectionHelpers.setStaticField(SettingsFragment.class, "skipThemeReload", false);
        InfoFragment.coverBitmap = null;
        ErrorMessages.host = null;
        MyAPP.castReady = MyAPP.canReport = MyAPP.premium = MyAPP.canUseChromecast = false;
        MyAPP.secret = null;
        MyAPP.lastPlayedUrl = "";

        MyAPP app = MyAPP.getInstance();
        app.cookieManager = null;
        app.cookieStore = null;
        java.net.CookieHandler.setDefault(null);
        app.setupCookieManager();
        FlowManager.init(app);
        app.downloader = DownloadManager.getInstance(app).setMaxTasks(3);
    }

    /** Logs in with the guest account of the remote config; returns the main screen's intent. */
    static Intent logInAsGuest(SiteRule site) {
        ActividadLogin login = openLogin();
        login.findViewById(R.id.tv_register_4).performClick();
        answer(captchaDialog(login), site.server.lastCaptchaAnswer());
        return started(ActividadPrincipal.class);
    }

    /** Opens a section of the main screen as a tap on its drawer item does. */
    static boolean openSection(ActividadPrincipal main, int item) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** The titles of the main screen's tabs. */
    static List<String> tabTitles(ActividadPrincipal main) {
        SmartTabLayout tabs = main.findViewById(R.id.viewpagertab);
        ViewPager pager = main.findViewById(R.id.container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            out.add(((TextView) tabs.getTabAt(i)).getText().toString());
        return out;
    }

    /** Taps a tab of the main screen and returns its page's view. */
    static View openTab(ActividadPrincipal main, int position) {
        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(position).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.container);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Ends a pull-down gesture on the layout: it shows the spinner and calls its refresh listener. */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    static Intent started(Class<?> activity) {
        MyAPP app = (MyAPP) RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()))
                    next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }
}
