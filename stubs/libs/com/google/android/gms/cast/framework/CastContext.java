// Stand-in for the Cast SDK's CastContext (com.google.android.gms.cast.framework), on the device
// side: one stand-in device, always available, connected while its session runs.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();
    private final CastOptions castOptions;

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /** The shared instance, with the options of the manifest's OptionsProvider (if it names one). */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            CastOptions options = null;
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String provider = app.metaData == null ? null : app.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                if (provider != null)
                    options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(context);
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the cast options", e);
            }
            instance = new CastContext(options);
        }
        return instance;
    }

    /** Null when the manifest names no OptionsProvider. */
    public CastOptions getCastOptions() {
        return castOptions;
    }

    public int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NOT_CONNECTED;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
