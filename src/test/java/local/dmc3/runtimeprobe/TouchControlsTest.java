/*
 * Drives the on-screen controller of a game screen with synthetic touches, and reads back what
 * reaches the runtime through the static pad fields of ShadowGameActivity. The gear opens a menu
 * that is worked by its visible labels. The settings on its Controls page hold for the next game
 * screen built. Its Custom interface editor shows a smaller preview of the layout, and its edits
 * reach the live overlay only on Save layout; Cancel and Reset layout are checked against that.
 */
package local.dmc3.runtimeprobe;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static local.dmc3.runtimeprobe.Screens.click;
import static local.dmc3.runtimeprobe.Screens.press;
import static local.dmc3.runtimeprobe.Screens.tapGear;
import static local.dmc3.runtimeprobe.Screens.touch;
import static local.dmc3.runtimeprobe.TouchPadModel.A;
import static local.dmc3.runtimeprobe.TouchPadModel.B;
import static local.dmc3.runtimeprobe.TouchPadModel.DPAD;
import static local.dmc3.runtimeprobe.TouchPadModel.LEFT_STICK;
import static local.dmc3.runtimeprobe.TouchPadModel.LT;
import static local.dmc3.runtimeprobe.TouchPadModel.SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** G1, G4's Controls page and G5: the touch overlay, its settings and the layout editor. */
@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private static void lift(View view) {
        // An ACTION_UP ends the whole gesture, so one pointer at 0, 0 releases whatever was held,
        // wherever it was.
        touch(view, MotionEvent.ACTION_UP, 0, 0);
    }

    @Test public void touchesReachTheRuntime() {
        ActivityController<GameActivity> game = Screens.game();
        TouchControllerView view = Screens.overlay();
        press(view, A, 0);
        // A press on control A sets bit A of the button mask and nothing else.
        assertEquals(1 << A, ShadowGameActivity.buttons);
        lift(view);
        assertEquals(0, ShadowGameActivity.buttons);

        // 0.55 of the radius off centre is half the stick's travel past the dead zone.
        press(view, LEFT_STICK, 0.55f);
        // The press moves only along x, so lx reads 0.5 while ly stays 0.
        assertEquals(0.5f, ShadowGameActivity.lx, 0.01f);
        assertEquals(0f, ShadowGameActivity.ly, 0.01f);
        lift(view);
        // Lifting the finger returns the stick to exactly 0, not just near it.
        assertEquals(0f, ShadowGameActivity.lx, 0f);

        // A press 0.6 radii right of the d-pad centre sets bit 15 alone in the mask.
        press(view, DPAD, 0.6f);
        assertEquals(1 << 15, ShadowGameActivity.buttons);
        lift(view);
        press(view, LT, 0);
        // A press on the left trigger sends its full value of 255 and leaves the right trigger at
        // 0.
        assertEquals(255, ShadowGameActivity.lt);
        assertEquals(0, ShadowGameActivity.rt);
        lift(view);
        assertEquals(0, ShadowGameActivity.lt);

        press(view, A, 0);
        // Pausing the screen while A is held must hand over an empty pad state, so no button stays
        // held in the runtime.
        game.pause();
        assertEquals(0, ShadowGameActivity.buttons);
    }

    @Test public void onlyACompletedTapOnTheGearOpensTheMenu() {
        Screens.game();
        TouchControllerView view = Screens.overlay();
        // Starts on the gear, drags onto A and lifts there; that gesture must not open the menu.
        press(view, SETTINGS, 0);
        touch(view, MotionEvent.ACTION_MOVE, view.model.x[A], view.model.y[A]);
        touch(view, MotionEvent.ACTION_UP, view.model.x[A], view.model.y[A]);
        Screens.idle(0);
        assertNull(Screens.dialog());
        // The completed tap that follows on the gear does open it.
        tapGear(view);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameMenuDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void controlsPageSettingsHoldAndHiddenControlsLeaveTheGear() {
        Screens.game();
        TouchControllerView view = Screens.overlay();
        tapGear(view);
        View menu = Screens.dialog();
        click(menu, "Controls");
        // Seek bars are picked by layout order. Progress 45 on the second bar reads back as scale
        // 1.25, and progress 0 on the third bar as opacity 0.25.
        Screens.slide(Screens.all(menu, SeekBar.class).get(1), 45);
        Screens.slide(Screens.all(menu, SeekBar.class).get(2), 0);
        // The switch starts on, so this click turns it off and the next screen hides its controls.
        Screens.text(menu, Switch.class, "Show controls").performClick();
        click(menu, "Resume");
        assertNull(Screens.dialog());

        Screens.game();
        TouchControllerView next = Screens.overlay();
        // A second screen has been built, so overlay() must now find a new view, and that view
        // reads the saved settings back.
        assertNotEquals(view, next);
        assertEquals(1.25f, next.controlScale(), 0.001f);
        assertEquals(0.25f, next.controlOpacity(), 0.001f);
        assertFalse(next.controlsVisible());
        // Hidden controls ignore presses, so the button mask stays 0.
        press(next, A, 0);
        assertEquals(0, ShadowGameActivity.buttons);
        lift(next);
        // The gear still answers a tap while the controls are hidden, so the menu stays reachable.
        tapGear(next);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameMenuDialog);
    }

    private static TouchControllerView openEditor(TouchControllerView view) {
        tapGear(view);
        click(Screens.dialog(), "Custom interface");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ControlLayoutEditorDialog);
        // The editor's preview is the first, and only, controller view inside the dialog.
        return Screens.all(Screens.dialog(), TouchControllerView.class).get(0);
    }

    @Test public void editorMovesResizesAndSavesTheLayout() {
        Screens.game();
        TouchControllerView view = Screens.overlay();
        // Default position and size are kept before any edit, for the reset check at the end.
        float defaultX = view.model.x[B], defaultRadius = view.model.radius[B];
        TouchControllerView preview = openEditor(view);
        View editor = Screens.dialog();
        press(preview, B, 0);
        // Touching a control in the preview selects it in the spinner, whose positions match the
        // control indexes.
        assertEquals(B, Screens.all(editor, Spinner.class).get(0).getSelectedItemPosition());
        // The drag moves B 40 px left and 10 px down in preview pixels.
        touch(preview, MotionEvent.ACTION_MOVE, preview.model.x[B] - 40, preview.model.y[B] + 10);
        float x = preview.model.x[B], y = preview.model.y[B];
        // A second finger 20 px away, then 30 px away: the pinch makes B half as large again.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x, y, x, y - 20);
        touch(preview, MotionEvent.ACTION_MOVE, x, y, x, y - 30);
        lift(preview);
        // A pinch from 20 px to 30 px gives 30 / 20 = 1.5, shown as 150%; text() fails the test if
        // that label is absent.
        Screens.text(editor, TextView.class, "150%");
        // Two plus steps and one minus step net one step up, from 150% to 160%, so each step is 10
        // points.
        click(editor, "+");
        click(editor, "+");
        click(editor, "\u2212");
        Screens.text(editor, TextView.class, "160%");
        // Positions are kept as fractions of the screen, which the preview shows smaller.
        float movedX = preview.model.x[B] / preview.getWidth() * view.getWidth();
        float movedY = preview.model.y[B] / preview.getHeight() * view.getHeight();
        // Saving returns to the menu and applies the layout to the live overlay at once, before
        // any new screen is built.
        click(editor, "Save layout");
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameMenuDialog);
        assertEquals(movedX, view.model.x[B], 0.5f);

        Screens.game();
        TouchControllerView next = Screens.overlay();
        assertEquals(movedX, next.model.x[B], 0.5f);
        assertEquals(movedY, next.model.y[B], 0.5f);
        // The stored size is the default radius times 1.6, the 160% shown in the editor.
        assertEquals(defaultRadius * 1.6f, next.model.radius[B], 0.01f);

        // Cancel keeps the saved layout; Reset layout and Save bring the defaults back.
        preview = openEditor(next);
        press(preview, B, 0);
        // Moves B 60 px right in the preview, then cancels; the live overlay must keep the saved
        // position.
        touch(preview, MotionEvent.ACTION_MOVE, preview.model.x[B] + 60, preview.model.y[B]);
        lift(preview);
        click(Screens.dialog(), "Cancel");
        assertEquals(movedX, next.model.x[B], 0.5f);
        // Cancel went back to the menu, which Resume closes before the editor is opened again.
        click(Screens.dialog(), "Resume");
        openEditor(next);
        click(Screens.dialog(), "Reset layout");
        // Reset layout changes only the preview; the defaults reach the live overlay when Save
        // layout is clicked.
        click(Screens.dialog(), "Save layout");
        assertEquals(defaultX, next.model.x[B], 0.5f);
        assertEquals(defaultRadius, next.model.radius[B], 0.01f);
    }
}
