/*
 * Lazily built single instance that runs DescriptorsResolver.fetchDescriptors for a server name
 * and play URL off the main thread, then relays the outcome to a ResolveListener. Both the success
 * and the error callback are posted through a main-looper Handler, so listener code may touch
 * views.
 */
package com.RaltaTro.Megadede;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.RaltaTro.Megadede.Servers.descriptors.DescriptorsResolver;
import com.RaltaTro.Megadede.Servers.descriptors.ResponseCallback;

import java.util.HashMap;

/**
 * Resolves a host page into a file URL through the descriptors API. The exchange blocks, so it
 * runs on a background thread; the listener is called on the main thread.
 */
public final class LinkResolver {
    private static LinkResolver instance;
    private final DescriptorsResolver resolver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LinkResolver(Context context) {
        // Only the application context is kept, so the shared instance does not hold on to the
        // calling activity.
        resolver = new DescriptorsResolver(context.getApplicationContext());
    }

    public static LinkResolver getInstance(Context context) {
        if (instance == null)
            instance = new LinkResolver(context);
        return instance;
    }

    public void resolveWithServer(final String server, final String playUrl, final ResolveListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The call runs inside AsyncTask.execute, so resolveWithServer returns at once and
                // the result arrives only through the callback.
                resolver.fetchDescriptors(server, playUrl, new ResponseCallback() {
                    @Override
                    public void onSuccess(final String url, final HashMap<String, String> headers) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLinksFound(url, headers);
                            }
                        });
                    }

                    @Override
                    public void onError(final int errorCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(errorCode);
                            }
                        });
                    }
                });
            }
        });
    }
}
