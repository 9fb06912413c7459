// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics). There is no
// analytics service, so events are not recorded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SEARCH = "search";
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String GROUP_ID = "group_id";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String VALUE = "value";
    }
}
