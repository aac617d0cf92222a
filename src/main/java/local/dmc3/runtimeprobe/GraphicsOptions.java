/*
 * Offers seven 4:3 and seven widescreen resolution presets that share one index, clamps
 * out-of-range indices to the nearest end, and maps an arbitrary size back to the closest preset.
 * It also clamps scale to 0.8–1.25 and opacity to 0.25–0.85.
 */
package local.dmc3.runtimeprobe;

final class GraphicsOptions {
    private static final int[] WIDTHS = {640, 800, 960, 1024, 1280, 1440, 1600};
    private static final int[] WIDE_WIDTHS = {854, 960, 1024, 1152, 1280, 1440, 1600};
    /**
     * Paired by index with WIDE_WIDTHS, e.g. 854 with 480 and 1152 with 648.
     */
    private static final int[] WIDE_HEIGHTS = {480, 540, 576, 648, 720, 810, 900};
    static final int COUNT = WIDTHS.length;

    private GraphicsOptions() {}

    /**
     * Both axes are range-checked first. 854 × 480 passes the 16:9 test because 854·9 − 480·16 =
     * 6, which is within the tolerance.
     */
    static boolean valid(int width, int height) {
        if (width < 640 || width > 1600 || height < 480 || height > 1200) return false;
        return width * 3 == height * 4 // Exact 4:3.
                || Math.abs(width * 9 - height * 16) <= 6; // 16:9 within rounding tolerance.
    }

    static boolean widescreen(int width, int height) {
        // Strictly wider than 4:3, so exact 4:3 sizes return false.
        return valid(width, height) && width * 3 > height * 4;
    }

    static int width(int index) {
        return WIDTHS[Math.max(0, Math.min(COUNT - 1, index))];
    }

    static int height(int index) {
        // Derived from the clamped 4:3 width, e.g. 1280 gives 960.
        return width(index) * 3 / 4;
    }
    static int width(int index, boolean widescreen) {
        return widescreen
                ? WIDE_WIDTHS[Math.max(0, Math.min(COUNT - 1, index))]
                : width(index);
    }
    static int height(int index, boolean widescreen) {
        return widescreen
                ? WIDE_HEIGHTS[Math.max(0, Math.min(COUNT - 1, index))]
                : height(index);
    }
    static String label(int index, boolean widescreen) {
        return size(width(index, widescreen), height(index, widescreen));
    }

    static String label(int index) {
        return size(width(index), height(index));
    }

    static String size(int width, int height) {
        return width + " × " + height;
    }

    static int closestIndex(int width, int height) {
        return closestIndex(width, height, false);
    }

    /**
     * Uses squared Euclidean distance in long arithmetic. Ties keep the lower index because only a
     * strictly smaller distance replaces the best. For example, 1920 × 1080 with widescreen picks
     * index 6, which is 1600 × 900.
     */
    static int closestIndex(int width, int height, boolean widescreen) {
        long best = Long.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < COUNT; i++) {
            long dw = (long) width - width(i, widescreen), dh = (long) height - height(i, widescreen);
            long distance = dw * dw + dh * dh;
            if (distance < best) {
                best = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    static float scale(float value) {
        return Math.max(0.8f, Math.min(1.25f, value));
    }

    static float opacity(float value) {
        return Math.max(0.25f, Math.min(0.85f, value));
    }

    static boolean busy(int state) {
        return state == 1 || state == 2 || state == 5;
    }
}
