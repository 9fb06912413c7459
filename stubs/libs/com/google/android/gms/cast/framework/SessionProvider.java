// Stand-in for the Cast SDK's SessionProvider (com.google.android.gms.cast.framework): a provider
// of other kinds of session; the app adds none.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
