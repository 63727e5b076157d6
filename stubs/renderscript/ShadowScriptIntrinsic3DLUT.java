/*
 * Stand-in for the device's RenderScript engine, which can't run here: a Robolectric shadow of
 * android.renderscript.ScriptIntrinsic3DLUT. forEach maps each pixel through the cube set by
 * setLUT: red, green and blue, scaled to the cube's edges, are x, y and z (cell (z*Y + y)*X + x),
 * interpolated between neighbouring cells. A cell is a uchar4 in memory order: an int v gives
 * r = v & 0xFF, g = (v >> 8) & 0xFF, b = (v >> 16) & 0xFF, a = v >>> 24.
 */
package renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsic3DLUT;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsic3DLUT.class)
public class ShadowScriptIntrinsic3DLUT {
    @RealObject
    private ScriptIntrinsic3DLUT realLut;

    @Implementation
    protected void forEach(Allocation ain, Allocation aout) {
        Allocation lut = ReflectionHelpers.getField(realLut, "mLUT");
        int[] cells = ((ShadowAllocation) Shadow.extract(lut)).cells;
        Type type = lut.getType();
        int[] size = {type.getX(), type.getY(), type.getZ()};
        Bitmap in = ShadowAllocation.bitmapOf(ain);
        int[] pixels = ShadowAllocation.pixelsOf(in);
        for (int p = 0; p < pixels.length; p++) {
            int[] rgb = {Color.red(pixels[p]), Color.green(pixels[p]), Color.blue(pixels[p])};
            int[] low = new int[3], high = new int[3];
            double[] frac = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                double at = rgb[axis] * (size[axis] - 1) / 255.0;
                low[axis] = (int) at;
                high[axis] = Math.min(low[axis] + 1, size[axis] - 1);
                frac[axis] = at - low[axis];
            }
            double[] channels = new double[4];
            for (int corner = 0; corner < 8; corner++) {
                double weight = 1;
                int[] cell = new int[3];
                for (int axis = 0; axis < 3; axis++) {
                    boolean up = (corner >> axis & 1) == 1;
                    cell[axis] = up ? high[axis] : low[axis];
                    weight *= up ? frac[axis] : 1 - frac[axis];
                }
                int v = cells[(cell[2] * size[1] + cell[1]) * size[0] + cell[0]];
                for (int k = 0; k < 4; k++) {
                    channels[k] += weight * ((v >>> (8 * k)) & 0xFF);
                }
            }
            pixels[p] = Color.argb((int) Math.round(channels[3]), (int) Math.round(channels[0]),
                    (int) Math.round(channels[1]), (int) Math.round(channels[2]));
        }
        ShadowAllocation.bitmapOf(aout).setPixels(pixels, 0, in.getWidth(), 0, 0, in.getWidth(), in.getHeight());
    }
}
