package com.RaltaTro.Megadede;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/**
 * Starts the site stand-in for each test and points the app at it through the megadede.site
 * setting.
 */
public class SiteRule extends ExternalResource {
    public SiteServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server = SiteServer.start(0);
        System.setProperty("megadede.site", server.baseUrl());
        // A device creates the manifest's providers at start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.RaltaTro.Megadede.com.squareup.picasso");
        // Each test starts as a new process would, without the statics of an earlier test.
        Session.restart();
    }

    @Override
    protected void after() {
        // The screens opened through open() end as a person leaves them.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        // The loads still running end now, while their results find this test's screens and site;
        // later they would reach the next test's, whose looper no longer holds this test's state.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Screens a test left open would otherwise still be laid out during the next test.
        for (Stage stage : Stage.values())
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
                if (activity.getWindow().getDecorView().isAttachedToWindow())
                    activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        server.stop();
        System.clearProperty("megadede.site");
    }

    /** Starts a screen that the rule closes after the test. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        if (!idleUntil(condition, 20000)) throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper until the condition holds or the time is up; says whether it held. */
    private static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
