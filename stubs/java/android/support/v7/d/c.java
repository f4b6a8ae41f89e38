// Stand-in for the support library's palette Target, with the shrunken names the app calls.
// Mapping: a = light vibrant, b = vibrant, c = dark vibrant, d = light muted, e = muted,
// f = dark muted. Each target is a range and an ideal value of HSL saturation and lightness.
package android.support.v7.d;

public final class c {

    public static final c a = new c(0.35f, 1f, 1f, 0.55f, 1f, 0.74f);
    public static final c b = new c(0.35f, 1f, 1f, 0.3f, 0.7f, 0.5f);
    public static final c c = new c(0.35f, 1f, 1f, 0f, 0.45f, 0.26f);
    public static final c d = new c(0f, 0.4f, 0.3f, 0.55f, 1f, 0.74f);
    public static final c e = new c(0f, 0.4f, 0.3f, 0.3f, 0.7f, 0.5f);
    public static final c f = new c(0f, 0.4f, 0.3f, 0f, 0.45f, 0.26f);

    final float minSat, maxSat, idealSat, minLight, maxLight, idealLight;

    private c(float minSat, float maxSat, float idealSat, float minLight, float maxLight, float idealLight) {
        this.minSat = minSat;
        this.maxSat = maxSat;
        this.idealSat = idealSat;
        this.minLight = minLight;
        this.maxLight = maxLight;
        this.idealLight = idealLight;
    }

    boolean fits(float[] hsl) {
        return hsl[1] >= minSat && hsl[1] <= maxSat && hsl[2] >= minLight && hsl[2] <= maxLight;
    }

    float score(float[] hsl, float populationShare) {
        return 0.24f * (1 - Math.abs(hsl[1] - idealSat))
                + 0.52f * (1 - Math.abs(hsl[2] - idealLight))
                + 0.24f * populationShare;
    }
}
