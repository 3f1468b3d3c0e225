/*
 * Stand-in for the analytics library's Counter: needs no set-up and sends nothing anywhere. Each
 * event name only goes to the local log (tag "Counter"); the activity calls do nothing. Safe from
 * any thread.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.util.Log;

public final class Counter {

    private static final Counter INSTANCE = new Counter();

    private Counter() {
    }

    public static Counter sharedInstance() {
        return INSTANCE;
    }

    public void reportEvent(String eventName) {
        Log.d("Counter", eventName);
    }

    public void onResumeActivity(Activity activity) {
    }

    public void onPauseActivity(Activity activity) {
    }
}
