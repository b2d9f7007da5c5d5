// Stand-in for the support RenderScript context, which no registry serves (it ships only with the
// build tools and native code); the scripts of this package run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

/**
 * The context the allocations and scripts are made with. It holds no state.
 */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
