// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves; the stand-in kits
// need no start-up.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits; the stand-in kits have nothing to start.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
