/*
 * Stand-in for the device's RenderScript engine, which can't run here: a Robolectric shadow of
 * android.renderscript.Allocation, for the members the editor calls. A bitmap's allocation is that
 * bitmap's pixels; a typed allocation keeps the ints copied into it as its cells.
 */
package renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    private Allocation realAllocation;
    int[] cells;

    @Implementation
    protected void copyFromUnchecked(int[] d) {
        cells = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        Bitmap own = bitmapOf(realAllocation);
        if (own != null && own != b) {
            int[] pixels = pixelsOf(own);
            b.setPixels(pixels, 0, own.getWidth(), 0, 0, own.getWidth(), own.getHeight());
        }
    }

    static Bitmap bitmapOf(Allocation allocation) {
        return ReflectionHelpers.getField(allocation, "mBitmap");
    }

    static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
