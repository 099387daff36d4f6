package com.dev.mediavault;

import android.app.Application;
import android.os.Environment;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does and Robolectric leaves out: the manifest's content
 * providers, the package under the app's uid, and the primary external storage volume.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dev.mediavault.com.squareup.picasso");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        if (Environment.getExternalStorageDirectory() != null) {
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }
}
