/*
 * Prepares a Robolectric run to behave like a device before a test starts screens. prepare
 * registers Picasso's content provider, maps the app's uid to its package and registers the
 * primary external storage folder. DeviceStorage replaces getExternalFilesDir, so files land under
 * that folder as on a device. Tests call prepare before building any activity.
 */
package com.dev.mediavault;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does and Robolectric leaves out: the manifest's content
 * providers, the package under the app's uid, the primary external storage volume, and (through
 * {@link DeviceStorage}, which robolectric.properties registers) the device's storage layout.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Picasso.get() takes its context from this provider, so without it the first image load
        // fails.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dev.mediavault.com.squareup.picasso");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        if (Environment.getExternalStorageDirectory() != null) {
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }

    /**
     * An app's external files folder where a device keeps it, on the primary volume:
     * {@code <volume>/Android/data/<package>/files}. Robolectric keeps it elsewhere.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class DeviceStorage extends ShadowContextImpl {

        @Implementation
        @Override
        protected File getExternalFilesDir(String type) {
            // For type "Pictures" this gives <volume>/Android/data/<package>/files/Pictures. The
            // folder is created before it is returned, and it is returned even if mkdirs fails.
            File dir = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            if (type != null) {
                dir = new File(dir, type);
            }
            dir.mkdirs();
            return dir;
        }
    }
}
