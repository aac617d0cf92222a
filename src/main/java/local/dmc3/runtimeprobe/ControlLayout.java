/*
 * Keeps a normalized position and a size multiplier for each of 16 on-screen controls, and
 * converts the layout to and from a versioned text string. A NaN coordinate marks a control with
 * no custom position, and every input is clamped before it is stored. Decoding never throws:
 * missing, malformed or partly unreadable text gives the default layout.
 */
package local.dmc3.runtimeprobe;

final class ControlLayout {
    static final int COUNT = 16;
    static final float MIN_SIZE = 0.50F;
    static final float MAX_SIZE = 2.00F;

    /**
     * Coordinates lie in 0..1 once set through position; NaN means the control keeps its default
     * place.
     */
    final float[] x = new float[COUNT];
    final float[] y = new float[COUNT];
    final float[] size = new float[COUNT];

    ControlLayout() {
        reset();
    }

    void reset() {
        for (int i = 0; i < COUNT; i++) {
            x[i] = Float.NaN;
            y[i] = Float.NaN;
            size[i] = 1.0F;
        }
    }

    ControlLayout copy() {
        ControlLayout result = new ControlLayout();
        System.arraycopy(x, 0, result.x, 0, COUNT);
        System.arraycopy(y, 0, result.y, 0, COUNT);
        System.arraycopy(size, 0, result.size, 0, COUNT);
        return result;
    }

    boolean positioned(int index) {
        return Float.isFinite(x[index]) && Float.isFinite(y[index]);
    }

    /**
     * Non-finite input is ignored and finite input is clamped, so 1.3 is stored as 1.0 and -0.2 as
     * 0.0.
     */
    void position(int index, float normalizedX, float normalizedY) {
        if (Float.isFinite(normalizedX) && Float.isFinite(normalizedY)) {
            x[index] = Math.max(0.0F, Math.min(1.0F, normalizedX));
            y[index] = Math.max(0.0F, Math.min(1.0F, normalizedY));
        }
    }

    /**
     * The size stays within 0.50..2.00 (2.5 becomes 2.0), and NaN or an infinite value leaves it
     * unchanged.
     */
    void resize(int index, float multiplier) {
        if (Float.isFinite(multiplier)) {
            size[index] = Math.max(MIN_SIZE, Math.min(MAX_SIZE, multiplier));
        }
    }

    /**
     * Produces "v1" followed by 16 groups of ";x,y,size", with "d" in place of both coordinates of
     * an unpositioned control.
     */
    String encode() {
        StringBuilder encoded = new StringBuilder("v1");
        for (int i = 0; i < COUNT; i++) {
            encoded.append(';')
                    .append(positioned(i) ? Float.toString(x[i]) : "d")
                    .append(',')
                    .append(positioned(i) ? Float.toString(y[i]) : "d")
                    .append(',')
                    .append(size[i]);
        }
        return encoded.toString();
    }

    static ControlLayout decode(String encoded) {
        ControlLayout result = new ControlLayout();
        if (encoded == null) return result;
        try {
            // The -1 limit keeps trailing empty fields, so text ending in ";" yields 18 fields and
            // is rejected.
            String[] fields = encoded.split(";", -1);
            if (fields.length != COUNT + 1 || !fields[0].equals("v1")) return result;
            for (int i = 0; i < COUNT; i++) {
                String[] parts = fields[i + 1].split(",", -1);
                if (parts.length != 3) return new ControlLayout();
                // If either coordinate is not "d", both are parsed, so a "d" beside a number
                // throws and the default layout is returned.
                if (!parts[0].equals("d") || !parts[1].equals("d")) {
                    result.position(i, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
                }
                result.resize(i, Float.parseFloat(parts[2]));
            }
        } catch (RuntimeException ignored) {
            return new ControlLayout();
        }
        return result;
    }

    static String name(int index) {
        if (index < 0 || index >= COUNT) return "Select a control";
        // Indexes 12 to 15 are named from the local list below.
        if (index == TouchPadModel.BACK) return "MENU";
        // The first 12 controls are the touch pad buttons.
        if (index < 12) return TouchPadModel.LABELS[index];
        String[] others = {"Left stick", "Right stick", "D-pad", "Settings gear"};
        return others[index - 12];
    }
}
