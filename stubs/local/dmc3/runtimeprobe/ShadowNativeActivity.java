package local.dmc3.runtimeprobe;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the platform's loading of native code in NativeActivity.onCreate, which cannot
 * run under Robolectric (its class loader is not a BaseDexClassLoader): only Activity.onCreate
 * runs, then the subclass's stand-in runtime is started.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle state);
    }

    @Implementation
    protected void onCreate(Bundle state) {
        // Unlike NativeActivity, this never takes the window's surface or input queue, nor reads
        // the manifest's library meta-data.
        reflector(ActivityReflector.class, realActivity).onCreate(state);
        loaded();
    }

    /** Called once the native code would have been loaded. */
    protected void loaded() {}
}
