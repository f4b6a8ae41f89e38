// Stand-in for the support library's Palette, with the shrunken names the app calls:
// b.a(bitmap) gives a builder (b.a) whose a(listener) computes the palette and delivers it to
// listener.a(palette) (b.c) on the main thread; palette.a(target) gives the swatch (b.d, colour
// a_4) picked for a target (android.support.v7.d.c), or null.
// The bitmap is scaled down, its opaque pixels bucketed at 5 bits per channel, the 16 most
// populous buckets (average colour) become swatches, and each target takes the best-scoring
// swatch inside its saturation/lightness ranges, a swatch serving one target at most.
package android.support.v7.d;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class b {

    private static final int MAX_AREA = 112 * 112;
    private static final int MAX_SWATCHES = 16;
    private static final android.support.v7.d.c[] TARGETS = {
            android.support.v7.d.c.b, android.support.v7.d.c.a, android.support.v7.d.c.c,
            android.support.v7.d.c.e, android.support.v7.d.c.d, android.support.v7.d.c.f};

    private final Map<android.support.v7.d.c, d> chosen = new HashMap<>();

    public static a a(Bitmap bitmap) {
        return new a(bitmap);
    }

    /** The swatch for a target, or null when no colour of the image fits it. */
    public d a(android.support.v7.d.c target) {
        return chosen.get(target);
    }

    private b(Bitmap bitmap) {
        Bitmap small = bitmap;
        int area = bitmap.getWidth() * bitmap.getHeight();
        if (area > MAX_AREA) {
            double scale = Math.sqrt(MAX_AREA / (double) area);
            small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.ceil(bitmap.getWidth() * scale)),
                    Math.max(1, (int) Math.ceil(bitmap.getHeight() * scale)), false);
        }
        int w = small.getWidth(), h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] count = new int[1 << 15];
        long[] sumR = new long[1 << 15], sumG = new long[1 << 15], sumB = new long[1 << 15];
        for (int p : pixels) {
            // Only mostly transparent pixels are skipped; the support palette's default filter
            // also drops near-black and near-white colours, which stay in here.
            if ((p >>> 24) < 128) continue;
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, bl = p & 0xFF;
            int key = ((r >> 3) << 10) | ((g >> 3) << 5) | (bl >> 3);
            count[key]++;
            sumR[key] += r;
            sumG[key] += g;
            sumB[key] += bl;
        }
        List<Integer> keys = new ArrayList<>();
        for (int k = 0; k < count.length; k++) if (count[k] > 0) keys.add(k);
        // Keeps the most populous buckets as they are; the support palette instead splits the
        // colour space by median cut, so its swatches can differ.
        keys.sort((x, y) -> Integer.compare(count[y], count[x]));
        List<d> swatches = new ArrayList<>();
        for (int i = 0; i < keys.size() && i < MAX_SWATCHES; i++) {
            int k = keys.get(i), n = count[k];
            int rgb = 0xFF000000 | (int) (sumR[k] / n) << 16 | (int) (sumG[k] / n) << 8 | (int) (sumB[k] / n);
            swatches.add(new d(rgb, n));
        }
        int top = swatches.isEmpty() ? 1 : swatches.get(0).population;

        List<d> used = new ArrayList<>();
        for (android.support.v7.d.c target : TARGETS) {
            d best = null;
            float bestScore = -1;
            for (d s : swatches) {
                if (used.contains(s) || !target.fits(s.hsl)) continue;
                float score = target.score(s.hsl, s.population / (float) top);
                if (score > bestScore) {
                    bestScore = score;
                    best = s;
                }
            }
            if (best != null) {
                used.add(best);
                chosen.put(target, best);
            }
        }
    }

    /** Builder. */
    public static final class a {
        private final Bitmap bitmap;

        a(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** Computes the palette now and delivers it to the listener on the main thread. */
        public void a(final c listener) {
            // Computes on the calling thread before posting; the support builder's asynchronous
            // generate does the work on a background task.
            final b palette = new b(bitmap);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.a(palette);
                }
            });
        }
    }

    /** Palette listener. */
    public interface c {
        void a(b palette);
    }

    /** Swatch: a_4 is its opaque ARGB colour. */
    public static final class d {
        public final int a_4;
        final int population;
        final float[] hsl;

        d(int color, int population) {
            this.a_4 = color;
            this.population = population;
            this.hsl = hsl(color);
        }

        private static float[] hsl(int color) {
            float r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f, bl = (color & 0xFF) / 255f;
            float max = Math.max(r, Math.max(g, bl)), min = Math.min(r, Math.min(g, bl));
            float l = (max + min) / 2, h = 0, s = 0;
            float delta = max - min;
            if (delta > 0) {
                s = delta / (1 - Math.abs(2 * l - 1));
                if (max == r) h = ((g - bl) / delta) % 6;
                else if (max == g) h = (bl - r) / delta + 2;
                else h = (r - g) / delta + 4;
                h = (h * 60 + 360) % 360;
            }
            return new float[]{h, Math.min(1f, s), l};
        }
    }
}
