// Stand-in for the support RenderScript Allocation, which no registry serves; it keeps the pixels
// in a Java array instead of script memory.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A block of ARGB pixels (as Bitmap.getPixels gives them), row by row.
 */
public class Allocation {
    public static final int USAGE_SHARED = 0x80;

    /**
     * Mipmap choice for createFromBitmap. The stand-in keeps no mipmaps.
     */
    public enum MipmapControl {
        MIPMAP_FULL
    }

    private final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.x * type.y];
    }

    /**
     * Copies the bitmap's pixels into a new allocation of the bitmap's size.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Allocation allocation = new Allocation(new Type(width, height, bitmap.getConfig()));
        bitmap.getPixels(allocation.pixels, 0, width, 0, 0, width, height);
        return allocation;
    }

    /**
     * A new allocation of the given shape, all pixels zero.
     */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * Writes the pixels into the bitmap, which must be mutable and at least this size. As in the
     * real one, a bitmap of another config than the allocation's element is refused.
     */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getConfig() != type.config) {
            throw new RSIllegalArgumentException(
                    "Allocation kind is " + type.config + ", passed bitmap was " + bitmap.getConfig());
        }
        bitmap.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }

    /**
     * Frees the allocation's script memory; the stand-in has none to free.
     */
    public void destroy() {
    }
}
