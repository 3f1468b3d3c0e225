/*
 * Stand-in for the ads library's AdListener: the callbacks AdView calls, each a no-op here, so
 * the app's anonymous subclasses can call super.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
