// Stand-in for Google Play services status codes (not served): the one code the app checks.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;

    private CommonStatusCodes() {
    }
}
