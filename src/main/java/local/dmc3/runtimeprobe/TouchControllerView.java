/*
 * Draws touch controls over the game and turns pointer events into pad state for a PadListener. As
 * a preview inside the layout editor, the same view lets controls be dragged and pinched to new
 * positions and sizes. Positions come from a ControlLayout decoded from the preferences and handed
 * to the shared TouchPadModel, which does all hit-testing and geometry; this view feeds it the
 * size, insets, scale and top-centre reserve, then reads back coordinates and pressed state to
 * draw and report. Each touch updates the model, sends the full pad state, redraws and only then
 * runs the menu action. The editor works on a copy of the layout until saveEditorLayoutTo writes
 * it and hands another copy to the game overlay.
 */
package local.dmc3.runtimeprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

/**
 * Touch-control overlay of the game screen, and the layout editor's preview of it. Input rules and
 * geometry are TouchPadModel's; positions and sizes are a ControlLayout kept in the preferences.
 */
final class TouchControllerView extends View {
    /**
     * Receives the whole pad state on every call: button bits including the four D-pad bits, the
     * model's stick values, triggers as 0 or 255, and the sample time.
     */
    interface PadListener {
        void pad(int buttons, float lx, float ly, float rx, float ry, int lt, int rt, long sampleTime);
    }

    /**
     * Told which control is selected and the size multiplier the layout holds for it.
     */
    interface EditorListener {
        void selected(int index, float multiplier);
    }

    private static final int CARD = 0xFF25171E;
    private static final int RED = 0xFFD54B60;
    private static final int TEXT = 0xFFF1E7E1;
    // D-pad directions travel in the button bits that the areas 12 to 15 never use.
    private static final int DPAD_UP = 1 << 12, DPAD_DOWN = 1 << 13, DPAD_LEFT = 1 << 14,
            DPAD_RIGHT = 1 << 15;

    final TouchPadModel model = new TouchPadModel();
    private final PadListener listener;
    private final SharedPreferences prefs;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private ControlLayout layout;
    /**
     * scale and opacity are always stored clamped by GraphicsOptions; reserve is the last
     * top-centre line, kept so relayout can apply it again.
     */
    private float scale, opacity, reserve;
    private boolean visible;
    /**
     * Pixel insets that the model keeps controls away from, filled in by onApplyWindowInsets.
     */
    private int safeLeft, safeTop, safeRight, safeBottom;
    private Runnable menuAction;
    /** Set only on the editor's preview, which hands no pad state to the game. */
    private EditorListener editor;
    /**
     * Index of the control chosen in the editor; it starts at 0.
     */
    private int selected;
    private boolean dragging;
    /**
     * dragX and dragY are the finger's offset from the control's centre at touch-down; pinchStart
     * is the finger spacing when the second finger lands, and 0 while no pinch runs.
     */
    private float dragX, dragY, pinchStart, pinchSize;

    TouchControllerView(Context context, PadListener listener) {
        super(context);
        this.listener = listener;
        prefs = context.getSharedPreferences(GameFiles.PREFS, Context.MODE_PRIVATE);
        // A missing or damaged layout decodes to the defaults.
        useLayout(ControlLayout.decode(prefs.getString("control_layout", null)));
        // Stored values pass through the same clamps as configure, so an out-of-range preference
        // never reaches the model.
        scale = GraphicsOptions.scale(prefs.getFloat("control_scale", 1.0f));
        opacity = GraphicsOptions.opacity(prefs.getFloat("control_opacity", 0.60f));
        visible = prefs.getBoolean("controls_visible", true);
        line.setStyle(Paint.Style.STROKE);
        fill.setTextAlign(Paint.Align.CENTER);
    }

    /** The model reads positions and sizes from the same layout that is saved. */
    private void useLayout(ControlLayout layout) {
        this.layout = layout;
        model.setCustomLayout(layout);
    }

    void setMenuAction(Runnable action) { menuAction = action; }

    float controlScale() { return scale; }

    float controlOpacity() { return opacity; }

    boolean controlsVisible() { return visible; }

    /**
     * Clamps, stores with apply and lays out again, so a new scale takes effect at once.
     */
    void configure(float scale, float opacity, boolean visible) {
        this.scale = GraphicsOptions.scale(scale);
        this.opacity = GraphicsOptions.opacity(opacity);
        this.visible = visible;
        prefs.edit().putFloat("control_scale", this.scale).putFloat("control_opacity", this.opacity)
                .putBoolean("controls_visible", visible).apply();
        relayout();
    }

    /**
     * Clears every pressed control and sends the empty state stamped with the current uptime, so
     * the game sees everything released even without a touch event.
     */
    void releaseAll() {
        model.clear();
        send(SystemClock.uptimeMillis());
        invalidate();
    }

    void reserveTopCenter(float contentTop) {
        reserve = contentTop;
        model.reserveTopCenter(contentTop);
        invalidate();
    }

    private void relayout() {
        // Before the first measure the size is 0; onSizeChanged lays the model out later.
        if (getWidth() > 0 && getHeight() > 0) {
            model.layout(getWidth(), getHeight(), safeLeft, safeTop, safeRight, safeBottom, scale);
            // Layout puts the top-centre controls back on their default line, so the reserve is
            // applied again.
            model.reserveTopCenter(reserve);
        }
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        relayout();
    }

    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Starts from the system window insets and widens each edge to the display cutout's inset
        // on Android 9 and later: a 0 px left inset with a 96 px cutout inset gives 96. The insets
        // are returned unchanged.
        safeLeft = insets.getSystemWindowInsetLeft();
        safeTop = insets.getSystemWindowInsetTop();
        safeRight = insets.getSystemWindowInsetRight();
        safeBottom = insets.getSystemWindowInsetBottom();
        DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? insets.getDisplayCutout() : null;
        if (cutout != null) {
            safeLeft = Math.max(safeLeft, cutout.getSafeInsetLeft());
            safeTop = Math.max(safeTop, cutout.getSafeInsetTop());
            safeRight = Math.max(safeRight, cutout.getSafeInsetRight());
            safeBottom = Math.max(safeBottom, cutout.getSafeInsetBottom());
        }
        relayout();
        return insets;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The editor preview never feeds the pad model.
        if (editor != null) return editorTouch(event);
        // Down and up concern only the pointer at the action index, while a move carries every
        // pointer.
        int index = event.getActionIndex(), id = event.getPointerId(index);
        float x = event.getX(index), y = event.getY(index);
        boolean menu = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Hidden controls leave only the settings gear to answer.
                if (visible || model.hit(x, y) == TouchPadModel.SETTINGS) model.down(id, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    model.move(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // up returns true when this release should open the menu; the action runs only
                // after the state is sent and the view redrawn.
                menu = model.up(id, x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                model.clear();
                break;
            default:
                // Other actions leave the model unchanged, so nothing is sent.
                return true;
        }
        // Every handled event sends the full state rather than a change, stamped with the event's
        // time.
        send(event.getEventTime());
        invalidate();
        if (menu && menuAction != null) menuAction.run();
        return true;
    }

    private void send(long sampleTime) {
        if (listener == null) return;
        // The hat values add four bits, so a diagonal sets two of them: hatX 1 and hatY -1 give
        // DPAD_UP and DPAD_RIGHT.
        int buttons = model.gameButtons(false);
        if (model.hatY < 0) buttons |= DPAD_UP;
        if (model.hatY > 0) buttons |= DPAD_DOWN;
        if (model.hatX < 0) buttons |= DPAD_LEFT;
        if (model.hatX > 0) buttons |= DPAD_RIGHT;
        listener.pad(buttons, model.leftX, model.leftY, model.rightX, model.rightY,
                held(TouchPadModel.LT) ? 255 : 0, held(TouchPadModel.RT) ? 255 : 0, sampleTime);
    }

    private boolean held(int control) {
        // Controls numbered below LEFT_STICK are one bit each in model.buttons; the sticks and the
        // D-pad count as held while deflected.
        if (control < TouchPadModel.LEFT_STICK) return (model.buttons & 1 << control) != 0;
        if (control == TouchPadModel.LEFT_STICK) return model.leftX != 0 || model.leftY != 0;
        if (control == TouchPadModel.RIGHT_STICK) return model.rightX != 0 || model.rightY != 0;
        return control == TouchPadModel.DPAD && (model.hatX != 0 || model.hatY != 0);
    }

    /** A copy of this overlay's layout, size and opacity, always visible. */
    TouchControllerView editorPreview(EditorListener listener) {
        // Built with a null PadListener, so send returns early and the preview never reaches the
        // game; the constructor reads the preferences, and the fields set below then replace them
        // with this overlay's state.
        TouchControllerView preview = new TouchControllerView(getContext(), null);
        preview.editor = listener;
        // A copy, so editing never moves this overlay's controls before a save.
        preview.useLayout(layout.copy());
        preview.scale = scale;
        preview.opacity = opacity;
        preview.visible = true;
        return preview;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The editor's widgets exist only once the preview is attached.
        if (editor != null) report();
    }

    private void report() {
        // Hands the editor the selection and the layout's stored multiplier, then redraws so the
        // red outline follows the selection.
        editor.selected(selected, layout.size[selected]);
        invalidate();
    }

    private boolean editorTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching empty space keeps the previous selection and starts no drag.
                int hit = model.hit(event.getX(), event.getY());
                dragging = hit != TouchPadModel.NONE;
                if (dragging) {
                    selected = hit;
                    // Kept as an offset from the centre, so the control follows the finger instead
                    // of jumping its centre under it.
                    dragX = event.getX() - model.x[hit];
                    dragY = event.getY() - model.y[hit];
                    report();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the drag into a pinch on the selected control.
                dragging = false;
                // Spacing and size at the second touch form the base, and later moves scale the
                // size by the ratio: 200 px growing to 300 px turns 1.0 into 1.5.
                pinchStart = spacing(event);
                pinchSize = layout.size[selected];
                break;
            case MotionEvent.ACTION_MOVE:
                // A pinchStart of 0, after a lift or with both fingers on one point, means no
                // pinch, which also avoids dividing by zero.
                if (event.getPointerCount() > 1 && pinchStart > 0) {
                    model.resizeControl(selected, pinchSize * spacing(event) / pinchStart);
                    report();
                } else if (dragging) {
                    // A drag sends no report because the size does not change.
                    model.moveControl(selected, event.getX() - dragX, event.getY() - dragY);
                }
                break;
            default:
                // Any finger lifted ends the drag or the pinch.
                dragging = false;
                pinchStart = 0;
        }
        invalidate();
        return true;
    }

    /**
     * Distance between the first two pointers by index, whatever their ids.
     */
    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    void selectEditorControl(int index) {
        selected = index;
        report();
    }

    void resizeEditorControl(float multiplier) {
        model.resizeControl(selected, multiplier);
        report();
    }

    void resetEditorLayout() {
        // Resets the layout object that the model shares, then lays out again so the defaults take
        // effect.
        layout.reset();
        relayout();
        report();
    }

    /** The target overlay takes the layout only when it was written. */
    boolean saveEditorLayoutTo(TouchControllerView target) {
        // commit writes at once and reports success; on failure the game overlay keeps its current
        // layout.
        if (!prefs.edit().putString("control_layout", layout.encode()).commit()) return false;
        // Another copy, so later edits in the preview reach the overlay only through another save.
        target.useLayout(layout.copy());
        target.relayout();
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        // An opacity of 0.60 gives an alpha of 153 for fills and unmarked outlines.
        int alpha = Math.round(opacity * 255);
        // At least 1 px, so outlines stay visible when the unit is small.
        line.setStrokeWidth(Math.max(1f, 2f * model.unit));
        for (int c = 0; c < ControlLayout.COUNT; c++) {
            // With controls hidden, only the settings gear is drawn, matching what onTouchEvent
            // still answers.
            if (!visible && c != TouchPadModel.SETTINGS) continue;
            float x = model.x[c], y = model.y[c], r = model.radius[c];
            boolean marked = editor != null && c == selected;
            fill.setColor(held(c) ? RED : CARD);
            fill.setAlpha(alpha);
            line.setColor(marked ? RED : TEXT);
            // The selected control's outline stays fully opaque, so it shows at any opacity.
            line.setAlpha(marked ? 255 : alpha);
            if (model.rectangular(c)) {
                // Rectangular controls are drawn as pills, with r as half the width and half the
                // height as the corner radius.
                float half = model.halfHeight(c);
                box.set(x - r, y - half, x + r, y + half);
                canvas.drawRoundRect(box, half, half, fill);
                canvas.drawRoundRect(box, half, half, line);
            } else {
                canvas.drawCircle(x, y, r, fill);
                canvas.drawCircle(x, y, r, line);
            }
            fill.setColor(TEXT);
            fill.setAlpha(alpha);
            if (c < TouchPadModel.LABELS.length) {
                fill.setTextSize(18f * model.controlUnit(c));
                // Subtracting the mean of ascent and descent centres the glyphs on y instead of
                // resting their baseline on it.
                canvas.drawText(TouchPadModel.LABELS[c], x, y - (fill.ascent() + fill.descent()) / 2, fill);
            } else if (c == TouchPadModel.LEFT_STICK || c == TouchPadModel.RIGHT_STICK) {
                boolean left = c == TouchPadModel.LEFT_STICK;
                // The knob moves by 0.6 r per unit of stick value; with its 0.4 r radius, a value
                // of 1 puts its edge on the ring.
                canvas.drawCircle(x + (left ? model.leftX : model.rightX) * r * 0.6f,
                        y + (left ? model.leftY : model.rightY) * r * 0.6f, r * 0.4f, fill);
            } else if (c == TouchPadModel.DPAD) {
                float arm = r * 0.7f, width = r * 0.22f;
                canvas.drawRect(x - arm, y - width, x + arm, y + width, line);
                canvas.drawRect(x - width, y - arm, x + width, y + arm, line);
            } else {
                // Eight teeth around a hub make the gear.
                for (int tooth = 0; tooth < 8; tooth++) {
                    // Teeth sit every 45 degrees, each running from half the radius out to 0.95 of
                    // it.
                    float dx = (float) Math.cos(tooth * Math.PI / 4) * r;
                    float dy = (float) Math.sin(tooth * Math.PI / 4) * r;
                    canvas.drawLine(x + dx * 0.5f, y + dy * 0.5f, x + dx * 0.95f, y + dy * 0.95f, line);
                }
                canvas.drawCircle(x, y, r * 0.3f, line);
            }
        }
    }
}
