// Stand-in for the Cast SDK's CastButtonFactory (com.google.android.gms.cast.framework): there is
// no route chooser, so the menu item is left as it is.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }
}
