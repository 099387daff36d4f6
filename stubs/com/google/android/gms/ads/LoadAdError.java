// Stand-in for Google's ads SDK (com.google.android.gms:play-services-ads, not served on Maven Central).
// No ad service exists here: nothing is ever loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * The real constructor also takes a domain, cause and response info.
     */
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
