// Stand-in for Google's ads SDK (com.google.android.gms:play-services-ads, not served on Maven Central).
// No ad service exists here: nothing is ever loaded.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    /**
     * Takes no domain, which the real SDK's constructor also requires.
     */
    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
