// Stand-in for the support RenderScript Type, which no registry serves; it holds the size of a
// two-dimensional allocation and, for its element, the config of the bitmap it was made from.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * The shape of an allocation: width (x) by height (y) pixels of the given bitmap config.
 */
public class Type {
    final int x;
    final int y;
    final Bitmap.Config config;

    Type(int x, int y, Bitmap.Config config) {
        this.x = x;
        this.y = y;
        this.config = config;
    }
}
