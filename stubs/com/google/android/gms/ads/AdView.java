// Stand-in for Google's ads SDK (com.google.android.gms:play-services-ads, not served on Maven Central).
// No ad service exists here: nothing is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner view. loadAd reports to the listener set at that time (callers set it right
 * after loadAd, as with the real SDK, which answers later on the main thread) that no ad loaded;
 * the view's visibility stays as the caller left it.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Sends no request, unlike the real SDK; the failure is posted and never delivered during this
     * call.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(3, "No ad service in this build"));
                }
            }
        });
    }

    /**
     * pause, resume and destroy do nothing here.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
