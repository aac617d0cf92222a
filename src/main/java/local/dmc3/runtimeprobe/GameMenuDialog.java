/*
 * Builds an in-game session menu dialog with a side column (two tabs, Resume, Exit) and two
 * switchable pages: one for render resolution, aspect ratio and the FPS display, and one for the
 * touch-control overlay. Every read and write goes through the Actions callbacks, so the dialog
 * only reports choices and mirrors what the host reports back. While the dialog is shown, it polls
 * actions.graphicsState() every 250 ms. The flags updating and dragging and the lockUntil deadline
 * decide when polled state may overwrite the user's selection and when the resolution widgets are
 * enabled.
 */
package local.dmc3.runtimeprobe;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class GameMenuDialog extends Dialog {
    /**
     * Callbacks supplied by the host; the getters are read at construction and on each poll, and
     * the other methods are called from widget listeners on the main thread. For resolution to be
     * usable, graphicsState() must return at least seven ints. Indexes 0 and 1 are read as the
     * current render width and height, and index 2 as a status passed to GraphicsOptions.busy,
     * with 4 shown as a failed request. Indexes 4 and 5 are the size being applied while busy. A
     * null or shorter array is treated as a renderer that has not started.
     */
    interface Actions {
        float controlsScale();
        float controlsOpacity();
        boolean controlsVisible();
        int[] graphicsState();
        boolean showFps();
        void resolution(int width, int height);
        void showFps(boolean show);
        void controls(float scale, float opacity, boolean visible);
        void editControls();
        void resume();
        void exit();
    }

    /**
     * ARGB palette; LINE also serves as the border and slider track colour, and RED marks the
     * selected tab, primary buttons and checked switches.
     */
    private static final int RED = 0xffd54b60;
    private static final int BG = 0xff130e12;
    private static final int SIDE = 0xff1e1118;
    private static final int CARD = 0xff25171e;
    private static final int LINE = 0xff56303d;
    private static final int TEXT = 0xfff1e7e1;
    private static final int MUTED = 0xffb5a5aa;

    private final Actions actions;
    /**
     * Bound to the main looper, so refresh and the widget updates it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 250 ms and stops once the dialog is no longer showing; onStart and
     * onStop remove pending copies so that only one chain runs.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!isShowing()) return;
            syncState();
            handler.postDelayed(this, 250L);
        }
    };
    private final LinearLayout pages;
    private final Button graphicsTab;
    private final Button controlsTab;
    private final SeekBar resolutionSlider;
    private final TextView currentLabel;
    private final TextView selectedLabel;
    private final Button minus;
    private final Button plus;
    private final TextView statusLabel;
    private final TextView lowLabel;
    private final TextView highLabel;
    private final Spinner aspectSelector;
    private final Switch fpsSwitch;
    private final SeekBar scaleSlider;
    private final SeekBar opacitySlider;
    private final Switch controlsSwitch;
    private final TextView scaleLabel;
    private final TextView opacityLabel;
    /**
     * Set only while syncState writes the FPS switch and aspect spinner, so their listeners can
     * tell programmatic changes from the user's and do not echo values back to Actions.
     */
    private boolean updating;
    /**
     * True from touch-down to release on the resolution slider; while set, syncState neither moves
     * the slider nor rewrites the labels, so polling cannot fight the user's finger.
     */
    private boolean dragging;
    /**
     * Preset index in 0..COUNT-1, interpreted together with widescreen by GraphicsOptions.width,
     * height and label.
     */
    private int selected;
    private boolean widescreen;
    /**
     * Uptime deadline 500 ms after each resolution request. Until it passes, syncState keeps the
     * user's selection, the status text and the disabled widgets, which covers the gap before the
     * renderer reports busy.
     */
    private long lockUntil;
    /**
     * Values sent to actions.controls; they set the slider positions at construction and are
     * rebuilt from the sliders on each user move.
     */
    private float controlScale;
    private float controlOpacity;

    GameMenuDialog(Context context, Actions actions) {
        super(context, android.R.style.Theme_Material_Dialog_NoActionBar);
        this.actions = actions;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not dismiss the menu; it is left through Resume, Exit or Back, all of
        // which go to Actions.
        setCanceledOnTouchOutside(false);
        // Host values pass through GraphicsOptions before they are turned into slider positions
        // below.
        controlScale = GraphicsOptions.scale(actions.controlsScale());
        controlOpacity = GraphicsOptions.opacity(actions.controlsOpacity());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackground(shape(BG, 16, LINE));
        root.setPadding(dp(1), dp(1), dp(1), dp(1));
        setContentView(root);

        LinearLayout side = new LinearLayout(context);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(12), dp(12), dp(12), dp(12));
        side.setBackground(shape(SIDE, 15, 0));
        // The side column takes 24% of the screen width in dp, clamped to 120..158 dp. For
        // example, an 800 dp screen gives 192, which becomes 158; a 480 dp screen gives 115, which
        // becomes 120.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int sideWidth = Math.max(120, Math.min(158,
                (int) (screenWidth / context.getResources().getDisplayMetrics().density * 0.24f)));
        // Wrapped in a scroll view so the buttons stay reachable on short screens; fillViewport
        // lets the weighted spacer push Resume and Exit to the bottom when there is room.
        ScrollView sideScroller = new ScrollView(context);
        sideScroller.setFillViewport(true);
        sideScroller.setBackground(shape(SIDE, 15, 0));
        root.addView(sideScroller, new LinearLayout.LayoutParams(dp(sideWidth),
                ViewGroup.LayoutParams.MATCH_PARENT));
        sideScroller.addView(side);

        TextView title = text("DMC3", 22, TEXT);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        side.addView(title);
        TextView subtitle = text("SESSION MENU", 9, MUTED);
        subtitle.setLetterSpacing(0.12f);
        side.addView(subtitle);
        graphicsTab = button("Graphics", false);
        add(side, graphicsTab, 10, 38);
        controlsTab = button("Controls", false);
        add(side, controlsTab, 5, 38);
        // A zero-height view with weight 1 takes the leftover height between the tabs and the
        // Resume/Exit buttons.
        side.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1));
        Button resume = button("Resume", true);
        add(side, resume, 8, 38);
        resume.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { actions.resume(); }
        });
        Button exit = button("Exit to main menu", false);
        exit.setTextSize(11f);
        add(side, exit, 5, 38);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { actions.exit(); }
        });
        // Holds one scroll view per page in the order page() is called: graphics is child 0 and
        // controls is child 1, matching the indexes used by selectPage.
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        root.addView(pages, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout graphics = page("GRAPHICS", "Changes apply while this menu stays open.");
        LinearLayout resolutionCard = card(graphics);
        resolutionCard.addView(text("RENDER RESOLUTION", 10, MUTED));
        currentLabel = text("Waiting for the renderer...", 12, MUTED);
        add(resolutionCard, currentLabel, 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        add(resolutionCard, text("ASPECT RATIO", 10, MUTED), 12,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        aspectSelector = new Spinner(context);
        // Position 0 is 4:3 and position 1 is 16:9, the same mapping as widescreen ? 1 : 0 used
        // throughout. Overriding getView recolours only the collapsed spinner; dropdown rows come
        // from getDropDownView and keep the default style.
        ArrayAdapter<String> aspectAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {"Original 4:3", "Widescreen 16:9"}) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(TEXT);
                return view;
            }
        };
        aspectSelector.setAdapter(aspectAdapter);
        aspectSelector.setContentDescription("Game aspect ratio");
        add(resolutionCard, aspectSelector, 2, 44);
        LinearLayout stepRow = new LinearLayout(context);
        stepRow.setGravity(Gravity.CENTER_VERTICAL);
        add(resolutionCard, stepRow, 12, 44);
        minus = button("\u2212", false);
        stepRow.addView(minus, new LinearLayout.LayoutParams(dp(44),
                ViewGroup.LayoutParams.MATCH_PARENT));
        minus.setContentDescription("Lower render resolution");
        selectedLabel = text("--", 22, TEXT);
        selectedLabel.setGravity(Gravity.CENTER);
        selectedLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        selectedLabel.setSingleLine(true);
        // Shrinks the text from 22 down to 12 sp in 1 sp steps, so long preset labels fit on one
        // line between the step buttons.
        selectedLabel.setAutoSizeTextTypeUniformWithConfiguration(12, 22, 1,
                TypedValue.COMPLEX_UNIT_SP);
        stepRow.addView(selectedLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        plus = button("+", false);
        stepRow.addView(plus, new LinearLayout.LayoutParams(dp(44),
                ViewGroup.LayoutParams.MATCH_PARENT));
        plus.setContentDescription("Higher render resolution");
        // Slider positions are preset indexes, from 0 to COUNT-1.
        resolutionSlider = slider(GraphicsOptions.COUNT - 1);
        add(resolutionCard, resolutionSlider, 5, 38);
        resolutionSlider.setContentDescription("Render resolution preset");
        LinearLayout resolutionRange = new LinearLayout(context);
        add(resolutionCard, resolutionRange, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These are placeholders until updateResolutionLabels writes the first and last preset
        // labels for the current aspect.
        lowLabel = text("640 \u00d7 480", 10, MUTED);
        highLabel = text("1600 \u00d7 1200", 10, MUTED);
        resolutionRange.addView(lowLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        highLabel.setGravity(Gravity.RIGHT);
        resolutionRange.addView(highLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusLabel = text("Release the slider to apply.", 12, MUTED);
        statusLabel.setMinHeight(dp(30));
        add(resolutionCard, statusLabel, 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The initial state comes from actions.showFps(); the listener is attached afterwards, so
        // the starting value is not sent back.
        fpsSwitch = toggle(graphics, "Show FPS", "Frame rate at the top center.", actions.showFps());
        fpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!updating) actions.showFps(checked);
            }
        });
        // The step buttons go through choose, which clamps the index and applies it at once.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { choose(selected - 1); }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { choose(selected + 1); }
        });
        resolutionSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // During a drag, only the selection and its label follow the thumb, and nothing
            // reaches the host until release. Programmatic setProgress calls arrive with fromUser
            // false and are ignored.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    selected = progress;
                    selectedLabel.setText(GraphicsOptions.label(selected, widescreen));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // dragging is cleared before applying, so the syncState calls that follow may
                // update the slider again.
                dragging = false;
                applyResolution();
            }
        });

        LinearLayout controls = page("TOUCH CONTROLS", "Tune the overlay while keeping your game open.");
        Button customize = button("Custom interface", true);
        add(controls, customize, 12, 44);
        customize.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { actions.editControls(); }
        });
        add(controls, text("Move and resize every button, stick, D-pad and settings gear.", 11, MUTED), 7,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        controlsSwitch = toggle(controls, "Show controls", "The settings gear stays available when hidden.",
                actions.controlsVisible());
        LinearLayout sizeCard = card(controls);
        scaleLabel = text("Control size", 14, TEXT);
        sizeCard.addView(scaleLabel);
        scaleSlider = slider(45);
        // Progress is the scale percentage minus 80 with a maximum of 45, covering 0.80..1.25. For
        // example, scale 1.0 gives 100 − 80 = 20, and SeekBar clamps any result outside 0..45.
        scaleSlider.setProgress(Math.round(controlScale * 100f) - 80);
        add(sizeCard, scaleSlider, 4, 40);
        LinearLayout opacityCard = card(controls);
        opacityLabel = text("Control opacity", 14, TEXT);
        opacityCard.addView(opacityLabel);
        opacitySlider = slider(60);
        // Progress is the opacity percentage minus 25 with a maximum of 60, covering 0.25..0.85;
        // for example, 0.6 gives 35.
        opacitySlider.setProgress(Math.round(controlOpacity * 100f) - 25);
        add(opacityCard, opacitySlider, 4, 40);
        // Shared by both sliders; it recomputes both values from both sliders, so every user step
        // on either one sends the full scale, opacity and visibility set, not only on release.
        SeekBar.OnSeekBarChangeListener controlChange = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                controlScale = (scaleSlider.getProgress() + 80) / 100f;
                controlOpacity = (opacitySlider.getProgress() + 25) / 100f;
                applyControls();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        scaleSlider.setOnSeekBarChangeListener(controlChange);
        opacitySlider.setOnSeekBarChangeListener(controlChange);
        // Toggling visibility resends the current scale and opacity along with the new visibility.
        controlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!updating) applyControls();
            }
        });
        aspectSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last test ignores a position that already matches widescreen, so selections
                // made by syncState from polled state do nothing here.
                if (position != aspectSelector.getSelectedItemPosition()
                        || updating || position == (widescreen ? 1 : 0)) return;
                // This is the same availability and busy test as in applyResolution; on rejection,
                // syncState puts the spinner back to the aspect in use.
                int[] state = actions.graphicsState();
                if (state == null || state.length < 7 || state[0] <= 0
                        || GraphicsOptions.busy(state[2])) {
                    syncState();
                    return;
                }
                widescreen = position == 1;
                // Switching aspect picks the preset nearest the current render size in the new
                // aspect and applies it immediately.
                selected = GraphicsOptions.closestIndex(state[0], state[1], widescreen);
                updateResolutionLabels();
                applyResolution();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Shows the starting percentages before any slider moves.
        updateControlLabels();
        graphicsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { selectPage(0); }
        });
        controlsTab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { selectPage(1); }
        });
        // The graphics page is shown first, and the widgets are filled once from the host before
        // polling starts in onStart.
        selectPage(0);
        syncState();
    }

    /**
     * The transparent window lets the rounded root background show, with a 65% dim behind it. The
     * size is min(screen − 24 dp, 980 dp) by min(screen − 22 dp, 570 dp); a 900×420 dp screen
     * gives 876×398 dp. The immersive flags keep system bars hidden over the game.
     */
    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.65f;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            int height = getContext().getResources().getDisplayMetrics().heightPixels;
            window.setLayout(Math.min(width - dp(24), dp(980)),
                    Math.min(height - dp(22), dp(570)));
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Removing before posting keeps a single polling chain even if onStart runs again.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override protected void onStop() {
        handler.removeCallbacks(refresh);
        super.onStop();
    }

    /**
     * Back resumes the session through the host instead of only dismissing the dialog.
     */
    @Override public void onBackPressed() { actions.resume(); }

    /**
     * The other pages are set to GONE so they take no space, and only the tab matching index gets
     * the highlighted fill and the RED border.
     */
    private void selectPage(int index) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            pages.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        graphicsTab.setBackground(shape(index == 0 ? 0xff652238 : 0xff2a1922,
                9, index == 0 ? RED : LINE));
        controlsTab.setBackground(shape(index == 1 ? 0xff652238 : 0xff2a1922,
                9, index == 1 ? RED : LINE));
    }

    /**
     * The index is clamped to 0..COUNT-1, so minus at 0 stays at 0. The slider listener ignores
     * this setProgress because fromUser is false.
     */
    private void choose(int index) {
        selected = Math.max(0, Math.min(GraphicsOptions.COUNT - 1, index));
        resolutionSlider.setProgress(selected);
        updateResolutionLabels();
        applyResolution();
    }

    /**
     * Sends nothing when state is unavailable or busy, or when the chosen preset equals the
     * current size; those cases only resync the widgets. Otherwise, it starts the 500 ms lock,
     * shows the target size and disables the resolution widgets until syncState enables them
     * again.
     */
    private void applyResolution() {
        int[] state = actions.graphicsState();
        if (state == null || state.length < 7 || state[0] <= 0 || GraphicsOptions.busy(state[2])) {
            syncState();
            return;
        }
        int width = GraphicsOptions.width(selected, widescreen);
        int height = GraphicsOptions.height(selected, widescreen);
        if (state[0] == width && state[1] == height) {
            syncState();
            return;
        }
        lockUntil = SystemClock.uptimeMillis() + 500L;
        statusLabel.setText("Applying " + GraphicsOptions.size(width, height) + "...");
        setResolutionEnabled(false);
        actions.resolution(width, height);
    }

    /**
     * Unlike applyResolution, validity here also requires a positive height.
     */
    private void syncState() {
        int[] state = actions.graphicsState();
        boolean valid = state != null && state.length >= 7 && state[0] > 0 && state[1] > 0;
        boolean busy = valid && GraphicsOptions.busy(state[2]);
        boolean recent = SystemClock.uptimeMillis() < lockUntil;
        currentLabel.setText(valid
                ? "Current render: " + GraphicsOptions.size(state[0], state[1])
                : "Waiting for the renderer...");
        // While busy with a pending size that GraphicsOptions.valid accepts, the aspect and
        // selection follow the size being applied (indexes 4 and 5).
        if (!dragging && busy && GraphicsOptions.valid(state[4], state[5])) {
            widescreen = GraphicsOptions.widescreen(state[4], state[5]);
            selected = GraphicsOptions.closestIndex(state[4], state[5], widescreen);
            resolutionSlider.setProgress(selected);
        }
        // Only once the renderer is idle and the lock has expired does the selection follow the
        // current size; during the lock neither branch runs, so the user's pick stays on screen.
        if (!dragging && !busy && !recent && valid) {
            widescreen = GraphicsOptions.widescreen(state[0], state[1]);
            selected = GraphicsOptions.closestIndex(state[0], state[1], widescreen);
            resolutionSlider.setProgress(selected);
        }
        if (!dragging) updateResolutionLabels();
        statusLabel.setTextColor(MUTED);
        // Message priority is: not started, busy, failure status 4, then the idle hint. While
        // locked with an idle renderer, the text is left as is, keeping the message set by
        // applyResolution.
        if (!valid) {
            statusLabel.setText("Resolution becomes available after the renderer starts.");
        } else if (busy) {
            statusLabel.setText("Applying " + GraphicsOptions.size(state[4], state[5]) + "...");
        } else if (!recent && state[2] == 4) {
            statusLabel.setText("Could not apply the requested size. Current render: "
                    + GraphicsOptions.size(state[0], state[1]) + ".");
            statusLabel.setTextColor(0xffff9daa);
        } else if (!recent) {
            statusLabel.setText("Release the slider to apply. Lower resolution reduces GPU load.");
            statusLabel.setTextColor(MUTED);
        }
        // Resolution widgets are enabled only with valid state, no work in progress and the lock
        // over.
        setResolutionEnabled(valid && !busy && !recent);
        // updating wraps these writes so the switch listener does not call Actions, and the
        // spinner change is recognised as programmatic.
        updating = true;
        fpsSwitch.setChecked(actions.showFps());
        aspectSelector.setSelection(widescreen ? 1 : 0);
        updating = false;
    }

    /**
     * The end labels depend on the aspect, so they are rewritten together with the selected one.
     */
    private void updateResolutionLabels() {
        selectedLabel.setText(GraphicsOptions.label(selected, widescreen));
        lowLabel.setText(GraphicsOptions.label(0, widescreen));
        highLabel.setText(GraphicsOptions.label(GraphicsOptions.COUNT - 1, widescreen));
    }

    /**
     * Reads selected, so it must run after selected is updated; minus and plus are also disabled
     * at the ends of the range, and disabled widgets are dimmed to 0.4 alpha.
     */
    private void setResolutionEnabled(boolean enabled) {
        aspectSelector.setEnabled(enabled);
        resolutionSlider.setEnabled(enabled);
        minus.setEnabled(enabled && selected > 0);
        plus.setEnabled(enabled && selected < GraphicsOptions.COUNT - 1);
        resolutionSlider.setAlpha(enabled ? 1f : 0.4f);
        minus.setAlpha(minus.isEnabled() ? 1f : 0.4f);
        plus.setAlpha(plus.isEnabled() ? 1f : 0.4f);
    }

    /**
     * Refreshes the percentage labels, then sends all three control values together.
     */
    private void applyControls() {
        updateControlLabels();
        actions.controls(controlScale, controlOpacity, controlsSwitch.isChecked());
    }

    private void updateControlLabels() {
        scaleLabel.setText("Control size   " + Math.round(controlScale * 100f) + "%");
        opacityLabel.setText("Control opacity   " + Math.round(controlOpacity * 100f) + "%");
    }

    /**
     * Appends a scrolling page to pages and returns its inner column for content; call order fixes
     * the page index used by selectPage.
     */
    private LinearLayout page(String title, String description) {
        ScrollView scroller = new ScrollView(getContext());
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        pages.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(17), dp(20), dp(20));
        scroller.addView(column);
        TextView heading = text(title, 17, TEXT);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setLetterSpacing(0.06f);
        column.addView(heading);
        add(column, text(description, 11, MUTED), 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        return column;
    }

    /**
     * Adds a rounded, bordered card to parent with a 14 dp top margin and returns it for content.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(10));
        card.setBackground(shape(CARD, 12, LINE));
        add(parent, card, 14, ViewGroup.LayoutParams.WRAP_CONTENT);
        return card;
    }

    /**
     * Each switch gets its own card with help text below. The tint lists put the checked state
     * first, because the first matching state set wins and the empty set matches every state.
     */
    private Switch toggle(LinearLayout parent, String label, String help, boolean checked) {
        LinearLayout card = card(parent);
        Switch value = new Switch(getContext());
        value.setText(label);
        value.setTextSize(14);
        value.setTextColor(TEXT);
        value.setChecked(checked);
        value.setButtonTintList(ColorStateList.valueOf(RED));
        value.setThumbTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {RED, 0xffa5919a}));
        value.setTrackTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {0xff743446, 0xff48323d}));
        card.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
        add(card, text(help, 11, MUTED), 4, ViewGroup.LayoutParams.WRAP_CONTENT);
        return value;
    }

    private SeekBar slider(int maximum) {
        SeekBar value = new SeekBar(getContext());
        value.setMax(maximum);
        value.setProgressTintList(ColorStateList.valueOf(RED));
        value.setThumbTintList(ColorStateList.valueOf(0xffefbac2));
        value.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        value.setPadding(dp(8), 0, dp(8), 0);
        return value;
    }

    /**
     * The pressed state is added before the default, since StateListDrawable uses the first match
     * and the empty set matches everything. Minimum sizes are zeroed so layout params decide the
     * size. A null state list animator removes the default press elevation animation.
     */
    private Button button(String label, boolean primary) {
        Button value = new Button(getContext());
        value.setText(label);
        value.setAllCaps(false);
        value.setTextSize(13);
        value.setTextColor(TEXT);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setPadding(dp(6), 0, dp(6), 0);
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setMinHeight(0);
        value.setMinimumHeight(0);
        value.setStateListAnimator(null);
        StateListDrawable backgrounds = new StateListDrawable();
        backgrounds.addState(new int[] {android.R.attr.state_pressed},
                shape(0xff884052, 9, RED));
        backgrounds.addState(new int[0], shape(
                primary ? 0xff8a2c42 : 0xff2a1922, 9, primary ? RED : LINE));
        value.setBackground(backgrounds);
        return value;
    }

    private TextView text(String value, float size, int color) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setFontFeatureSettings("kern");
        return text;
    }

    /**
     * radius is in dp; a stroke of 0 means no border, and any other colour draws a 1 dp outline.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * A width of -1 is MATCH_PARENT. A height of zero or more is converted from dp, while a
     * negative height passes through as a layout constant such as WRAP_CONTENT.
     */
    private void add(LinearLayout parent, View child, int topDp, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, heightDp >= 0 ? dp(heightDp) : heightDp);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Rounds dp times display density to pixels; for example, 44 dp at density 2.75 gives 121 px.
     */
    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
