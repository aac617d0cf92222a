/*
 * Shows a fullscreen editor for the touch control layout, around a preview view obtained from the
 * live controller. The preview reports the selected control and its size through sync, which
 * updates the spinner, seek bar and percentage label; user changes to those widgets are sent back
 * to the preview. The updating flag stops widget changes made inside sync from going back to the
 * preview. Edits reach the controller only when Save calls saveEditorLayoutTo; Cancel dismisses
 * without calling it.
 */
package local.dmc3.runtimeprobe;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

final class ControlLayoutEditorDialog extends Dialog {
    private static final int BG = 0xFF130E12;
    private static final int CARD = 0xFF25171E;
    private static final int RED = 0xFFD54B60;
    private static final int TEXT = 0xFFF1E7E1;

    private final TouchControllerView preview;
    private final Spinner selection;
    private final SeekBar size;
    private final TextView percentage;
    /**
     * True only while sync sets widgets, so the listeners that fire during that call do not send
     * the same value back to the preview.
     */
    private boolean updating;
    /**
     * The last index and size reported by the preview; the plus and minus buttons step from
     * selectedSize.
     */
    private int selected;
    private float selectedSize = 1.0F;

    ControlLayoutEditorDialog(Context context, TouchControllerView touchController) {
        super(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        setContentView(root);

        TextView title = text("CUSTOM INTERFACE", 16);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(dp(16), dp(10), dp(16), 0);
        root.addView(title);
        TextView help = text("Drag any control. Pinch or use Size to resize. Changes stay inside the safe screen area.", 11);
        help.setTextColor(0xFFB5A5AA);
        help.setPadding(dp(16), dp(3), dp(16), dp(3));
        root.addView(help);

        // The preview is given sync as its callback, so each selection or resize in the preview is
        // mirrored in the panel below.
        preview = touchController.editorPreview(this::sync);
        // Height 0 with weight 1 lets the preview fill whatever height the title, help text and
        // panel leave.
        root.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(5), dp(12), dp(8));
        panel.setBackgroundColor(CARD);
        root.addView(panel);

        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        // Names are built in index order, so a spinner position equals the control index used by
        // the preview.
        String[] names = new String[ControlLayout.COUNT];
        for (int i = 0; i < names.length; i++) names[i] = ControlLayout.name(i);
        selection = new Spinner(context);
        selection.setContentDescription("Select control to edit");
        selection.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, names));
        controls.addView(selection, new LinearLayout.LayoutParams(dp(140),
                ViewGroup.LayoutParams.MATCH_PARENT));

        Button minus = button("−", false);
        minus.setContentDescription("Make selected control smaller");
        controls.addView(minus, new LinearLayout.LayoutParams(dp(42),
                ViewGroup.LayoutParams.MATCH_PARENT));
        size = new SeekBar(context);
        // Progress p maps to multiplier (50 + p) / 100: 0 gives 0.50, 50 gives 1.00 and 150 gives
        // 2.00, the same range as ControlLayout.
        size.setMax(150); // 50% .. 200%
        size.setProgress(50);
        size.setContentDescription("Selected control size, 50 to 200 percent");
        size.setProgressTintList(ColorStateList.valueOf(RED));
        size.setThumbTintList(ColorStateList.valueOf(0xFFEFBAC2));
        controls.addView(size, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        percentage = text("100%", 12);
        percentage.setGravity(Gravity.CENTER);
        controls.addView(percentage, new LinearLayout.LayoutParams(dp(48),
                ViewGroup.LayoutParams.MATCH_PARENT));
        Button plus = button("+", false);
        plus.setContentDescription("Make selected control larger");
        controls.addView(plus, new LinearLayout.LayoutParams(dp(42),
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout actions = new LinearLayout(context);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        actionsParams.topMargin = dp(5);
        panel.addView(actions, actionsParams);
        Button reset = button("Reset layout", false);
        Button cancel = button("Cancel", false);
        Button save = button("Save layout", true);
        for (Button action : new Button[]{reset, cancel, save}) {
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            actionParams.leftMargin = dp(3);
            actionParams.rightMargin = dp(3);
            actions.addView(action, actionParams);
        }

        selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                // Skipping index == selected ignores reselecting the current control, including
                // the initial selection of item 0 while selected is still 0.
                if (!updating && index != selected) preview.selectEditorControl(index);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user resize; progress set in code comes through sync and is
                // already held by the preview.
                if (fromUser && !updating) {
                    preview.resizeEditorControl((50 + progress) / 100.0F);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // No clamping here: at size 0.50, minus passes 0.40 to the preview.
        minus.setOnClickListener(view -> preview.resizeEditorControl(selectedSize - 0.10F));
        plus.setOnClickListener(view -> preview.resizeEditorControl(selectedSize + 0.10F));
        reset.setOnClickListener(view -> preview.resetEditorLayout());
        cancel.setOnClickListener(view -> dismiss());
        // On failure the dialog stays open with the edits in place, so the user can try again or
        // cancel.
        save.setOnClickListener(view -> {
            if (preview.saveEditorLayoutTo(touchController)) dismiss();
            else Toast.makeText(context, "Could not save the control layout.",
                    Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Stores the reported state first, then sets the widgets with updating raised; for 1.25 the
     * progress becomes 75 and the label "125%".
     */
    private void sync(int index, float multiplier) {
        selected = index;
        selectedSize = multiplier;
        updating = true;
        selection.setSelection(index);
        size.setProgress(Math.round(multiplier * 100.0F) - 50);
        percentage.setText(Math.round(multiplier * 100.0F) + "%");
        updating = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Runs each time the dialog starts, filling the window with the background color and
            // hiding the status and navigation bars in sticky immersive mode.
            window.setBackgroundDrawable(new ColorDrawable(BG));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Converts density-independent pixels to pixels, for example dp(42) is 84 at density 2.0.
     */
    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(TEXT);
        return view;
    }

    /**
     * The primary action gets a stronger red fill, and the minimum sizes are cleared so the layout
     * params alone set each button's size.
     */
    private Button button(String label, boolean primary) {
        Button result = new Button(getContext());
        result.setText(label);
        result.setAllCaps(false);
        result.setTextSize(12);
        result.setTextColor(TEXT);
        result.setPadding(dp(4), 0, dp(4), 0);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primary ? 0xFF8A2C42 : 0xFF36222C);
        drawable.setCornerRadius(dp(8));
        result.setBackground(drawable);
        return result;
    }
}
