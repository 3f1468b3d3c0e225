/*
 * Stand-in for the services library's ConnectionResult: only the SUCCESS code (0), which the
 * app compares availability against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
