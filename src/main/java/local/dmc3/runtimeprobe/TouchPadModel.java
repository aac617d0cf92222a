/*
 * Models an on-screen gamepad for touch input. `layout` places every control from the view size,
 * safe-area insets and scale, then applies per-control sizes and saved positions from a
 * `ControlLayout`. `down`, `move` and `up` track touch pointers by id, and each of them calls
 * `refresh`, which rebuilds the button bitmask, hat and stick axes from every live pointer.
 * Control positions stay zero until `layout` runs, so it must come first. `layout` also drops all
 * pointers.
 */
package local.dmc3.runtimeprobe;

import java.util.HashMap;
import java.util.Map;

final class TouchPadModel {
    /**
     * Control indices. Values 0 through RT (11) double as bit positions in `buttons`, and the
     * larger values are regions that never set a bit.
     */
    static final int A = 0, B = 1, X = 2, Y = 3, LB = 4, RB = 5;
    static final int BACK = 6, START = 7, LS = 8, RS = 9, LT = 10, RT = 11;
    static final int LEFT_STICK = 12, RIGHT_STICK = 13, DPAD = 14, SETTINGS = 15, NONE = -1;

    /**
     * Holds labels for indices 0..11 only.
     */
    static final String[] LABELS = {"A", "B", "X", "Y", "LB", "RB", "BACK", "START",
            "LS", "RS", "LT", "RT"};

    /**
     * Indexed by the control constants and filled by `layout`.
     */
    final float[] x = new float[ControlLayout.COUNT], y = new float[ControlLayout.COUNT],
            radius = new float[ControlLayout.COUNT];
    /**
     * After `refresh`, `hatX` and `hatY` are each -1, 0 or 1, and each stick vector has length at
     * most 1.
     */
    int buttons, hatX, hatY;
    float leftX, leftY, rightX, rightY;

    /**
     * Records the control a touch captured and its latest position.
     */
    private static final class Pointer {
        int control;
        float x, y;
        Pointer(int control, float x, float y) { this.control = control; this.x = x; this.y = y; }
    }

    /**
     * Keyed by pointer id.
     */
    private final Map<Integer, Pointer> pointers = new HashMap<>();
    private ControlLayout custom = new ControlLayout();
    /**
     * Pixels per reference unit, where the reference screen is 1280x720.
     */
    float unit = 1f;
    private float viewWidth, viewHeight, safeLeft, safeTop, safeRight, safeBottom, overallScale;

    void setCustomLayout(ControlLayout layout) { custom = layout; }

    float controlUnit(int control) { return unit * custom.size[control]; }

    /**
     * Adds two units of padding around the hit area, and widens SETTINGS by 13 percent.
     */
    float visualHalfWidth(int control) {
        float halfWidth = radius[control];
        if (control == SETTINGS) halfWidth *= 1.13f;
        return halfWidth + controlUnit(control) * 2f;
    }
    float visualHalfHeight(int control) {
        if (rectangular(control)) return halfHeight(control) + controlUnit(control) * 2f;
        return visualHalfWidth(control);
    }

    /**
     * Keeps the padded extent inside the safe area. If the extent is wider than the area, the
     * outer `max` wins and the control sits against the left or top edge.
     */
    private void clampControl(int control) {
        float halfW = visualHalfWidth(control), halfH = visualHalfHeight(control);
        x[control] = Math.max(safeLeft + halfW,
                Math.min(viewWidth - safeRight - halfW, x[control]));
        y[control] = Math.max(safeTop + halfH,
                Math.min(viewHeight - safeBottom - halfH, y[control]));
    }

    /**
     * Ignores bad indices and non-finite input, then saves the clamped centre as a fraction of the
     * safe area. For example, safeLeft 0, usable width 1000 and x 250 store 0.25. `layout` keeps
     * the safe width and height at least 1.
     */
    void moveControl(int control, float centerX, float centerY) {
        if (control < 0 || control >= radius.length
                || !Float.isFinite(centerX) || !Float.isFinite(centerY)) return;
        x[control] = centerX;
        y[control] = centerY;
        clampControl(control);
        custom.position(control,
                (x[control] - safeLeft) / (viewWidth - safeLeft - safeRight),
                (y[control] - safeTop) / (viewHeight - safeTop - safeBottom));
    }

    /**
     * The first `moveControl` saves the current position so the relayout keeps it in place. The
     * second one re-clamps with the new padded size and saves again. Because `layout` runs in
     * between, active touches are dropped.
     */
    void resizeControl(int control, float newUnitScale) {
        if (control < 0 || control >= radius.length) return;
        moveControl(control, x[control], y[control]);
        custom.resize(control, newUnitScale);
        layout(viewWidth, viewHeight, safeLeft, safeTop, safeRight, safeBottom, overallScale);
        moveControl(control, x[control], y[control]);
    }

    /**
     * Sanitizes inputs before storing them.
     */
    void layout(float w, float h, float insetL, float insetT,
            float insetR, float insetB, float scale) {
        clear();
        w = Float.isFinite(w) ? Math.max(1f, w) : 1f;
        h = Float.isFinite(h) ? Math.max(1f, h) : 1f;
        // Each inset is clamped so the usable width and height stay at least 1. For example, w=100
        // and insetL=150 give insetL=99, which forces insetR to 0.
        insetL = Float.isFinite(insetL) ? Math.max(0f, Math.min(w - 1f, insetL)) : 0f;
        insetR = Float.isFinite(insetR) ? Math.max(0f, Math.min(w - insetL - 1f, insetR)) : 0f;
        insetT = Float.isFinite(insetT) ? Math.max(0f, Math.min(h - 1f, insetT)) : 0f;
        insetB = Float.isFinite(insetB) ? Math.max(0f, Math.min(h - insetT - 1f, insetB)) : 0f;
        scale = Float.isFinite(scale) ? scale : 1f;
        float usableW = w - insetL - insetR, usableH = h - insetT - insetB;
        viewWidth = w; viewHeight = h;
        safeLeft = insetL; safeTop = insetT; safeRight = insetR; safeBottom = insetB;
        overallScale = scale;
        // For example, 2560x1440 with no insets gives a rawUnit of 2. Only `unit` uses the scale
        // clamped to 0.80..1.25; `overallScale` keeps the value as passed.
        float rawUnit = Math.min(usableW / 1280f, usableH / 720f);
        unit = rawUnit * Math.max(0.80f, Math.min(1.25f, scale));
        // The default positions below are offsets in reference units, or fractions of the usable
        // height.
        float margin = 40f * unit;
        x[LEFT_STICK] = insetL + margin + 92f * unit;
        y[LEFT_STICK] = insetT + usableH * 0.61f;
        radius[LEFT_STICK] = 78f * unit;
        x[RIGHT_STICK] = w - insetR - margin - 260f * unit;
        y[RIGHT_STICK] = insetT + usableH * 0.82f;
        radius[RIGHT_STICK] = 72f * unit;
        x[DPAD] = insetL + margin + 260f * unit;
        y[DPAD] = y[RIGHT_STICK];
        radius[DPAD] = 60f * unit;
        float faceX = w - insetR - margin - 96f * unit;
        float faceY = insetT + usableH * 0.59f;
        x[A] = faceX;        y[A] = faceY + 78f * unit;
        x[B] = faceX + 78f * unit; y[B] = faceY;
        x[X] = faceX - 78f * unit; y[X] = faceY;
        x[Y] = faceX;        y[Y] = faceY - 78f * unit;
        for (int i = 0; i < 4; i++) radius[i] = 40f * unit;
        x[LT] = insetL + margin + 60f * unit;
        x[LB] = insetL + margin + 218f * unit;
        x[RT] = w - insetR - margin - 60f * unit;
        x[RB] = w - insetR - margin - 218f * unit;
        for (int c : new int[]{LT, RT, LB, RB}) {
            y[c] = insetT + usableH * 0.17f;
            radius[c] = 62f * unit;
        }
        x[BACK] = insetL + usableW * 0.5f - 74f * unit;
        x[START] = insetL + usableW * 0.5f + 74f * unit;
        y[BACK] = y[START] = insetT + usableH * 0.105f;
        radius[BACK] = radius[START] = 46f * unit;
        x[LS] = insetL + margin + radius[RIGHT_STICK];
        x[RS] = x[RT];
        y[LS] = y[RS] = insetT + usableH * 0.90f;
        radius[LS] = radius[RS] = 25f * unit;
        x[SETTINGS] = insetL + usableW * 0.5f;
        y[SETTINGS] = insetT + usableH * 0.045f;
        radius[SETTINGS] = 17f * unit;
        // The radius is scaled before clamping because the padded extent depends on it. A saved
        // fractional position replaces the default one.
        for (int i = 0; i < radius.length; i++) {
            radius[i] *= custom.size[i];
            if (custom.positioned(i)) {
                x[i] = insetL + custom.x[i] * usableW;
                y[i] = insetT + custom.y[i] * usableH;
            }
            clampControl(i);
        }
    }

    /**
     * Lowers BACK, START and SETTINGS to at least 31 units below contentTop, skipping any the user
     * has placed. The result is not saved to the custom layout.
     */
    void reserveTopCenter(float contentTop) {
        float targetY = Math.max(
                safeTop + (viewHeight - safeTop - safeBottom) * 0.105f,
                contentTop + 31f * unit);
        for (int control : new int[]{BACK, START, SETTINGS}) {
            if (!custom.positioned(control)) {
                y[control] = targetY;
                clampControl(control);
            }
        }
    }

    boolean owns(int id, int control) { Pointer p = pointers.get(id); return p != null && p.control == control; }

    /**
     * Clears only the BACK bit when asked.
     */
    int gameButtons(boolean excludeBack) {
        return excludeBack ? (buttons & ~(1 << BACK)) : buttons;
    }

    /**
     * Uses a half-height of 19 units for START and BACK and 26 for the other rectangles.
     * `controlUnit` already includes the custom size, so the result tracks resizing the same way
     * the radius does.
     */
    float halfHeight(int control) {
        return (control == START || control == BACK ? 19 : 26) * controlUnit(control);
    }

    /**
     * Rectangular controls use the radius as their half-width.
     */
    boolean contains(int control, float px, float py) {
        float dx = px - x[control], dy = py - y[control];
        if (rectangular(control)) {
            return Math.abs(dx) <= radius[control] && Math.abs(dy) <= halfHeight(control);
        }
        return dx * dx + dy * dy <= radius[control] * radius[control];
    }

    /**
     * True for the shoulders, triggers, BACK and START.
     */
    boolean rectangular(int control) {
        return (control >= LB && control <= START) || control == LT || control == RT;
    }

    /**
     * The first match wins where controls overlap: SETTINGS, then buttons in index order, then
     * DPAD and the sticks.
     */
    int hit(float px, float py) {
        if (contains(SETTINGS, px, py)) return SETTINGS;
        for (int i = 0; i < 12; i++) if (contains(i, px, py)) return i;
        if (contains(DPAD, px, py)) return DPAD;
        if (contains(LEFT_STICK, px, py)) return LEFT_STICK;
        if (contains(RIGHT_STICK, px, py)) return RIGHT_STICK;
        return NONE;
    }

    /**
     * The pointer is stored even when it hit nothing, so a later move can slide it onto a button.
     */
    void down(int id, float px, float py) {
        int control = hit(px, py);
        // A stick can only be held by one pointer at a time.
        if ((control == LEFT_STICK || control == RIGHT_STICK) && controlInUse(control)) {
            control = NONE;
        }
        pointers.put(id, new Pointer(control, px, py));
        refresh();
    }

    /**
     * Pointers on a button, or on none (-1 ≤ RT), can slide between buttons but never pick up a
     * stick or DPAD. A pointer that captured a stick, DPAD or SETTINGS keeps it wherever it goes.
     */
    void move(int id, float px, float py) {
        Pointer p = pointers.get(id);
        if (p == null) return;
        p.x = px; p.y = py;
        if (p.control <= RT) {
            int hit = hit(px, py);
            p.control = (hit >= 0 && hit <= RT) ? hit : NONE;
        }
        refresh();
    }

    /**
     * Returns true only for a tap that began on SETTINGS and ended inside it.
     */
    boolean up(int id, float px, float py) {
        Pointer old = pointers.remove(id);
        boolean settings = old != null && old.control == SETTINGS && contains(SETTINGS, px, py);
        refresh();
        return settings;
    }

    void clear() { pointers.clear(); refresh(); }

    private boolean controlInUse(int control) {
        for (Pointer pointer : pointers.values()) if (pointer.control == control) return true;
        return false;
    }

    /**
     * Rebuilds all outputs from scratch on each call, so releasing a pointer clears what it set.
     */
    private void refresh() {
        buttons = 0; hatX = hatY = 0; leftX = leftY = rightX = rightY = 0f;
        for (Pointer p : pointers.values()) {
            if (p.control >= A && p.control <= RT) {
                buttons |= 1 << p.control;
            } else if (p.control == LEFT_STICK || p.control == RIGHT_STICK) {
                float dx = (p.x - x[p.control]) / radius[p.control];
                float dy = (p.y - y[p.control]) / radius[p.control];
                float length = (float) Math.sqrt(dx * dx + dy * dy);
                float scale = 0f;
                // Applies a 10 percent dead zone and rescales the rest to 0..1. For example, a
                // length of 0.55 maps to 0.45/0.9 = 0.5, and a length of 2 caps at 1.
                if (length > 0.10f) {
                    scale = Math.min(1f, (length - 0.10f) / 0.90f) / length;
                }
                dx *= scale; dy *= scale;
                if (p.control == LEFT_STICK) { leftX = dx; leftY = dy; }
                else { rightX = dx; rightY = dy; }
            } else if (p.control == DPAD) {
                float dx = (p.x - x[DPAD]) / radius[DPAD], dy = (p.y - y[DPAD]) / radius[DPAD];
                // The hat needs an offset over 0.22 on its larger axis, then each axis registers
                // only past 0.35. So dx=0.3, dy=0 yields no direction.
                if (Math.max(Math.abs(dx), Math.abs(dy)) > 0.22f) {
                    if (Math.abs(dx) > 0.35f) hatX += dx < 0 ? -1 : 1;
                    if (Math.abs(dy) > 0.35f) hatY += dy < 0 ? -1 : 1;
                }
            }
        }
        // Pointers on the DPAD add their directions together, so opposite presses cancel before
        // the sum is reduced to -1, 0 or 1.
        hatX = Integer.signum(hatX); hatY = Integer.signum(hatY);
    }
}
