// Stand-in for the Cast SDK's ExpandedControllerActivity
// (com.google.android.gms.cast.framework.media.widget): a plain screen the app's controller
// extends; its options menu is the app's own.
package com.google.android.gms.cast.framework.media.widget;

import androidx.appcompat.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
