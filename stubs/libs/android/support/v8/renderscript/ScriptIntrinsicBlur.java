// Stand-in for the support RenderScript ScriptIntrinsicBlur, which no registry serves; it runs a
// separable gaussian blur in plain Java.
package android.support.v8.renderscript;

/**
 * Gaussian blur of the input allocation into the output one. The kernel reaches radius pixels on
 * each side (sigma = radius / 3); pixels past an edge repeat the edge pixel. Colours are blurred
 * premultiplied by alpha, so transparent pixels lend no colour.
 */
public class ScriptIntrinsicBlur {
    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Blurs the input into output, which has the input's shape.
     */
    public void forEach(Allocation output) {
        int width = input.getType().x;
        int height = input.getType().y;
        float[] kernel = kernel();

        // Channels a, r, g, b premultiplied, four floats per pixel.
        float[] planes = new float[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int c = input.pixels[i];
            float a = (c >>> 24) / 255f;
            planes[i * 4] = c >>> 24;
            planes[i * 4 + 1] = ((c >> 16) & 0xff) * a;
            planes[i * 4 + 2] = ((c >> 8) & 0xff) * a;
            planes[i * 4 + 3] = (c & 0xff) * a;
        }

        float[] rows = new float[planes.length];
        blur(planes, rows, width, height, 1, width, kernel);
        blur(rows, planes, height, width, width, 1, kernel);

        for (int i = 0; i < width * height; i++) {
            int a = clamp(planes[i * 4]);
            int r = 0;
            int g = 0;
            int b = 0;
            if (a > 0) {
                float scale = 255f / planes[i * 4];
                r = clamp(planes[i * 4 + 1] * scale);
                g = clamp(planes[i * 4 + 2] * scale);
                b = clamp(planes[i * 4 + 3] * scale);
            }
            output.pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Frees the script's native object; the stand-in has none to free.
     */
    public void destroy() {
    }

    /**
     * Normalised weights for offsets 0..ceil(radius).
     */
    private float[] kernel() {
        int reach = (int) Math.ceil(radius);
        if (reach <= 0) {
            return new float[] {1f};
        }
        float sigma = radius / 3f;
        float[] kernel = new float[reach + 1];
        float sum = 0;
        for (int i = 0; i <= reach; i++) {
            kernel[i] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += i == 0 ? kernel[i] : 2 * kernel[i];
        }
        for (int i = 0; i <= reach; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * One pass along a line direction: there are lines lines of length cells each; step is the
     * pixel distance between neighbours in a line, lineStep the distance between line starts.
     */
    private static void blur(float[] src, float[] dst, int length, int lines, int step, int lineStep,
                             float[] kernel) {
        int reach = kernel.length - 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                for (int ch = 0; ch < 4; ch++) {
                    float sum = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int j = Math.min(Math.max(i + k, 0), length - 1);
                        sum += kernel[Math.abs(k)] * src[(start + j * step) * 4 + ch];
                    }
                    dst[(start + i * step) * 4 + ch] = sum;
                }
            }
        }
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
