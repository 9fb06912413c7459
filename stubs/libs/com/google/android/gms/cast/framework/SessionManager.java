// Stand-in for the Cast SDK's SessionManager (com.google.android.gms.cast.framework): starts and
// ends the session with the stand-in device.
package com.google.android.gms.cast.framework;

import android.content.Intent;

public class SessionManager {
    private CastSession currentSession;

    SessionManager() {
    }

    public synchronized CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Connects the stand-in device. */
    public synchronized void startSession(Intent intent) {
        if (currentSession == null) currentSession = new CastSession();
    }

    public synchronized void endCurrentSession(boolean stopCasting) {
        currentSession = null;
    }
}
