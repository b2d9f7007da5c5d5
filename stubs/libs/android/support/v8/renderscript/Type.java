// Stand-in for the support RenderScript Type, which no registry serves; it holds the size of a
// two-dimensional allocation.
package android.support.v8.renderscript;

/**
 * The shape of an allocation: width (x) by height (y) pixels.
 */
public class Type {
    final int x;
    final int y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
