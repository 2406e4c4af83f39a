/*
 * Provides static helpers: tinting a drawable from a colour resource, and making a smaller blurred
 * copy of a bitmap by scaling it down and running a box blur along rows, then along columns.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable and bitmap helpers of the controller screen.
 */
final class ImageUtils {
    private ImageUtils() {
    }

    /** The drawable, tinted with the colour resource unless it is 0. */
    static Drawable getTintedDrawable(Context context, int colorResId, int drawableResId) {
        // mutate gives this drawable its own state, so tinting it does not tint other drawables
        // loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId).mutate();
        if (colorResId != 0) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, colorResId));
        }
        return drawable;
    }

    /** A copy scaled by scale and box-blurred by radius (in scaled pixels); null if nothing is left. */
    @Nullable
    static Bitmap getBlurredBitmap(Context context, Bitmap bitmap, float scale, float radius) {
        // Example: a 400×300 bitmap at scale 0.25 gives 100×75.
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        // A scale so small that a side rounds to zero gives null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] pixels = new int[w * h];
        // Pixels are read row by row with a stride of w, matching the index y * w + x used by
        // blur.
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.round(radius);
        // A horizontal pass then a vertical one gives a box blur over a (2r+1)² square at the cost
        // of two thin passes.
        pixels = blur(blur(pixels, w, h, r, 1, 0), w, h, r, 0, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each output pixel is the mean, channel by channel, of the in-bounds pixels within r steps
     * along (dx, dy). At an edge fewer are counted: with r = 2 at x = 0 the mean is over 3 pixels;
     * count is never zero because the pixel itself is included.
     */
    private static int[] blur(int[] src, int w, int h, int r, int dx, int dy) {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[4];
                int count = 0;
                for (int i = -r; i <= r; i++) {
                    int xx = x + i * dx;
                    int yy = y + i * dy;
                    if (xx >= 0 && yy >= 0 && xx < w && yy < h) {
                        int c = src[yy * w + xx];
                        for (int ch = 0; ch < 4; ch++) {
                            // >>> with the mask extracts byte ch as an unsigned 0..255 value,
                            // alpha included.
                            sum[ch] += (c >>> (ch * 8)) & 0xff;
                        }
                        count++;
                    }
                }
                int c = 0;
                for (int ch = 0; ch < 4; ch++) {
                    // Each mean fits in 8 bits, so shifting it back into place and OR-ing does not
                    // overlap another channel.
                    c |= (sum[ch] / count) << (ch * 8);
                }
                out[y * w + x] = c;
            }
        }
        return out;
    }
}
