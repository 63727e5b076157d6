/*
 * Stand-in for the device's RenderScript engine, which can't run here: a Robolectric shadow of
 * android.renderscript.ScriptIntrinsicBlur. forEach writes a Gaussian blur of the input, of the
 * radius set, into the output's bitmap, with edges clamped.
 */
package renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    @RealObject
    private ScriptIntrinsicBlur realBlur;
    // The real intrinsic's radius until setRadius.
    private float radius = 5;

    @Implementation
    protected void setRadius(float radius) {
        this.radius = radius;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        Bitmap in = ShadowAllocation.bitmapOf(ReflectionHelpers.getField(realBlur, "mInput"));
        Bitmap out = ShadowAllocation.bitmapOf(aout);
        int w = in.getWidth(), h = in.getHeight(), r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6, sum = 0;
        double[] kernel = new double[2 * r + 1];
        for (int i = -r; i <= r; i++) {
            sum += kernel[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] across = pass(ShadowAllocation.pixelsOf(in), w, h, kernel, 1, 0);
        out.setPixels(pass(across, w, h, kernel, 0, 1), 0, w, 0, 0, w, h);
    }

    /** One pass of the kernel along (dx, dy), each channel apart. */
    private static int[] pass(int[] src, int w, int h, double[] kernel, int dx, int dy) {
        int r = kernel.length / 2;
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double[] channels = new double[4];
                for (int i = -r; i <= r; i++) {
                    int sx = Math.min(w - 1, Math.max(0, x + i * dx));
                    int sy = Math.min(h - 1, Math.max(0, y + i * dy));
                    int c = src[sy * w + sx];
                    for (int k = 0; k < 4; k++) {
                        channels[k] += kernel[i + r] * ((c >>> (8 * k)) & 0xFF);
                    }
                }
                int c = 0;
                for (int k = 0; k < 4; k++) {
                    c |= Math.min(255, (int) Math.round(channels[k])) << (8 * k);
                }
                dst[y * w + x] = c;
            }
        }
        return dst;
    }
}
