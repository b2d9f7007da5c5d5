// Stand-in for the support RenderScript Element, which no registry serves; only the 4 x 8-bit
// (ARGB pixel) element exists here.
package android.support.v8.renderscript;

/**
 * The data type of an allocation's cells: always four unsigned bytes, one ARGB pixel.
 */
public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
