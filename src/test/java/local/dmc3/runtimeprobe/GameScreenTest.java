/*
 * Robolectric tests drive the game screen through its touch overlay and dialogs, and read the
 * runtime's side through ShadowGameActivity's frame count and graphics state. They cover the FPS
 * label and the top-centre space it takes, how a saved render size is snapped and stored, size
 * changes from the session menu and their failure message, pausing, resuming and exiting, that a
 * configuration change keeps the activity, and how Back unwinds the dialogs before asking to exit.
 * Helpers open the menu from the gear, tell a running game from a paused one by its frame count,
 * and send Back key pairs.
 */
package local.dmc3.runtimeprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import static local.dmc3.runtimeprobe.Screens.click;
import static local.dmc3.runtimeprobe.Screens.prefs;
import static local.dmc3.runtimeprobe.TouchPadModel.START;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** G2, G3, G4 and G6: FPS counter, render resolution, session menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * Taps the overlay's gear and requires the session menu to be the dialog that opened.
     */
    private static View openMenu() {
        Screens.tapGear(Screens.overlay());
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameMenuDialog);
        return Screens.dialog();
    }

    private static void shows(View root, String text) {
        Screens.text(root, TextView.class, text);
    }

    /**
     * Graphics state as ShadowGameActivity reports it; the tests compare its first four entries.
     */
    private static int[] render() {
        return ShadowGameActivity.nativeGraphicsState();
    }

    /**
     * Running means the frame count grew during 100 ms of idle time; a paused game leaves it
     * unchanged.
     */
    private static boolean running() {
        long frames = ShadowGameActivity.nativeFrameCount();
        Screens.idle(100);
        return ShadowGameActivity.nativeFrameCount() > frames;
    }

    @Test public void fpsCounterShowsTheRuntimeRateAndFollowsTheMenu() {
        prefs().edit().putBoolean("show_fps", true).commit();
        Screens.game();
        Screens.idle(1000);
        TouchControllerView view = Screens.overlay();
        // The FPS label is the first TextView under the root view.
        TextView label = Screens.all(view.getRootView(), TextView.class).get(0);
        // The clock moves in whole frames here, so the rate is read to within a few frames.
        assertTrue(label.getText().toString().endsWith(" FPS"));
        assertEquals(60f, Float.parseFloat(label.getText().toString().replace(" FPS", "")), 3f);
        // The top-centre line lies at 10.5% of the overlay's height; with the label shown, START
        // sits more than a pixel below it.
        float defaultLine = view.getHeight() * 0.105f;
        assertTrue(view.model.y[START] > defaultLine + 1);

        View menu = openMenu();
        Screens.text(menu, Switch.class, "Show FPS").performClick();
        assertEquals(View.GONE, label.getVisibility());
        assertFalse(prefs().getBoolean("show_fps", true));
        // Hiding the label gives the space back, so START returns to within half a pixel of the
        // default line.
        assertEquals(defaultLine, view.model.y[START], 0.5f);
        Screens.text(menu, Switch.class, "Show FPS").performClick();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(prefs().getBoolean("show_fps", false));
    }

    @Test public void savedResolutionIsRestoredSnappedAndEachChangeSavedOnce() {
        // A widescreen size saved while the 4:3 family is chosen snaps to the closest 4:3 preset.
        prefs().edit().putInt("render_width", 1280).putInt("render_height", 720)
                .putBoolean("widescreen_enabled", false).commit();
        Screens.game();
        Screens.idle(1000);
        // 1280 wide in the 4:3 family snaps to 1280 × 960.
        assertArrayEquals(new int[] {1280, 960, 3, 1}, Arrays.copyOf(render(), 4));
        // The snapped height is written back to the preferences.
        assertEquals(960, prefs().getInt("render_height", 0));
        assertFalse(prefs().getBoolean("widescreen_enabled", true));

        // A later change made outside the screen survives, so the snapped size was written only
        // once.
        prefs().edit().putInt("render_width", 0).commit();
        Screens.idle(1000);
        assertEquals(0, prefs().getInt("render_width", -1));
    }

    @Test public void sessionMenuChangesTheResolution() {
        Screens.game();
        // With nothing saved and widescreen on, the renderer's 640 x 480 snaps to 854 x 480.
        Screens.idle(1000);
        View menu = openMenu();
        shows(menu, "Current render: 854 × 480");
        // + moves to the next preset, 960 × 540, which shows as applying until the renderer
        // reports it.
        click(menu, "+");
        shows(menu, "Applying 960 × 540...");
        Screens.idle(1000);
        shows(menu, "Current render: 960 × 540");
        // The minus sign button steps back to 854 × 480.
        click(menu, "\u2212");
        Screens.idle(1000);
        shows(menu, "Current render: 854 × 480");
        // Slider position 3 selects 1152 × 648.
        Screens.slide(Screens.all(menu, SeekBar.class).get(0), 3);
        Screens.idle(1000);
        shows(menu, "Current render: 1152 × 648");

        // Spinner entry 0 picks the 4:3 family, whose size here is 1024 × 768.
        Screens.all(menu, Spinner.class).get(0).setSelection(0);
        Screens.idle(1000);
        shows(menu, "Current render: 1024 × 768");

        click(menu, "+");
        // The requested change fails, so the menu keeps the last size and says so.
        ShadowGameActivity.failLastChange();
        Screens.idle(1000);
        shows(menu, "Could not apply the requested size. Current render: 1024 × 768.");
    }

    @Test public void sessionMenuPausesResumesAndExits() {
        ActivityController<GameActivity> controller = Screens.game();
        GameActivity game = controller.get();
        Screens.idle(1000);
        View menu = openMenu();
        // An open menu stops the frames; Resume closes it and the frames go on.
        assertFalse(running());
        click(menu, "Resume");
        assertNull(Screens.dialog());
        assertTrue(running());

        click(openMenu(), "Exit to main menu");
        assertExitedToLauncher(game);
        // The game's process ends with the screen, so the next start loads the runtime afresh.
        controller.pause().stop().destroy();
        // Destroying a screen that exited kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test public void aConfigurationChangeKeepsTheGameAndItsProcess() {
        ActivityController<GameActivity> controller = Screens.game();
        GameActivity game = controller.get();
        // A keyboard and a game controller attached, night mode on, the window resized.
        Configuration config = new Configuration(game.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
        config.navigation = Configuration.NAVIGATION_DPAD;
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        config.screenWidthDp = config.smallestScreenWidthDp = 340;
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        // The same instance and no kill: the change is handled without recreating the activity.
        assertSame(game, controller.get());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static void assertExitedToLauncher(GameActivity game) {
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        Intent result = shadowOf(game).getResultIntent();
        assertTrue(result.getBooleanExtra("returnToMainMenu", false));
        // Robolectric runs everything in one process, so the reported game pid is the test's own.
        assertEquals(android.os.Process.myPid(), result.getIntExtra("oldGamePid", 0));
    }

    private static void back(Activity game, Dialog dialog, boolean cancel) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A canceled up event stands for an aborted Back gesture.
        KeyEvent up = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK),
                cancel ? KeyEvent.FLAG_CANCELED : 0);
        // With a dialog open the keys go to the dialog; otherwise the activity must consume both.
        if (dialog != null) {
            dialog.dispatchKeyEvent(down);
            dialog.dispatchKeyEvent(up);
        } else {
            assertTrue(game.dispatchKeyEvent(down));
            assertTrue(game.dispatchKeyEvent(up));
        }
        Screens.idle(0);
    }

    @Test public void backUnwindsEditorMenuThenAsksToExit() {
        GameActivity game = Screens.game().get();
        click(openMenu(), "Custom interface");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ControlLayoutEditorDialog);
        // Back from the layout editor returns to the session menu, still showing; Back again
        // closes it.
        back(game, ShadowDialog.getLatestDialog(), false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameMenuDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        back(game, ShadowDialog.getLatestDialog(), false);
        assertNull(Screens.dialog());

        // A canceled Back does nothing; a full one asks to exit and pauses the game.
        back(game, null, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back(game, null, false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(running());
        // The negative answer resumes without finishing; the positive one later exits to the
        // launcher.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle(0);
        assertFalse(prompt.isShowing());
        assertTrue(running());
        assertFalse(game.isFinishing());

        back(game, null, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertExitedToLauncher(game);
    }
}
