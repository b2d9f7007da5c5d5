// Stand-in for the support RenderScript RSIllegalArgumentException, which no registry serves (the
// real one extends RSRuntimeException, itself a RuntimeException).
package android.support.v8.renderscript;

/**
 * Thrown when RenderScript refuses an argument, such as a bitmap whose config differs from the
 * allocation's element.
 */
public class RSIllegalArgumentException extends RuntimeException {

    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
