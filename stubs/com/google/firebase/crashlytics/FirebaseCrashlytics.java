// Stand-in for Firebase Crashlytics: Google's crash-report servers can't be reached here. It keeps
// the user id that crash reports would carry.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i("FirebaseCrashlytics", "userId:" + userId);
    }
}
