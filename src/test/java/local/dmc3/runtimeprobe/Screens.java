/*
 * Test helpers shared by the game screen tests: they build GameActivity under Robolectric, find
 * views in its windows and dialogs by type or visible text, and feed those views synthetic
 * touches, clicks and slider drags. Each helper that acts on the screen ends by running the main
 * looper with idle(0), so posted work and newly shown dialogs are in place before the test
 * asserts. The helpers read the newest window and the latest dialog, so a test that builds several
 * game screens always works the last one built.
 */
package local.dmc3.runtimeprobe;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Builds the app's screens under Robolectric and works them as a user would. */
final class Screens {
    /**
     * The authority under which documents() registers LocalDocumentsProvider, and under which
     * tests build tree and document URIs for it.
     */
    static final String DOCUMENTS = "local.documents";

    private Screens() {}

    /**
     * Opens the same preferences file, GameFiles.PREFS, that the app reads, so values committed
     * here reach the next screen built.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GameFiles.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Must run before any code resolves a DOCUMENTS URI, which is why the runtime tests call it in
     * their setUp.
     */
    static void documents() {
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(DOCUMENTS);
    }

    /** A game folder that GameFiles.validateDataFolder accepts. */
    static File gameFolder(File folder) throws Exception {
        new File(folder, "native/rom").mkdirs();
        new File(folder, "native/sound").mkdirs();
        Files.write(new File(folder, "GDATA.AFS").toPath(), new byte[] {'A', 'F', 'S', 0, 16, 39, 0, 0});
        Files.write(new File(folder, "native/rom/i001_90.tm2").toPath(), new byte[] {1});
        Files.write(new File(folder, "native/sound/Battle_00.ogg").toPath(), new byte[] {1});
        return folder;
    }

    /** A save of the accepted length with content in it. */
    static File save(File file, int mark) throws Exception {
        // The file is zero-filled at SAVE_BYTES long. Byte 100 carries the mark, so with mark 5
        // the save has content, and two different marks give two different files.
        byte[] data = new byte[GameProfiles.SAVE_BYTES];
        data[100] = (byte) mark;
        // Creates the missing folders, so a save can go into a profile directory that does not
        // exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static ActivityController<GameActivity> game() {
        // As on a device with animations off: the menu restarts its switch's thumb animation on
        // every poll, which would keep the looper from ever going idle.
        ValueAnimator.setDurationScale(0f);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs only the work already due at the current time, without moving the clock on.
        idle(0);
        return game;
    }

    /** Runs the clock on by the given time and everything that falls due. */
    static void idle(long ms) {
        // idleFor moves the Robolectric uptime clock forward and runs each task that falls due on
        // the way; with 0 it runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The newest game screen's overlay. */
    static TouchControllerView overlay() {
        List<TouchControllerView> found = new ArrayList<>();
        // Screens built earlier in the same test keep their windows. The code takes the last
        // overlay found as the newest, so it relies on the window list being in creation order;
        // with no overlay at all, get throws.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            found.addAll(all(root, TouchControllerView.class));
        }
        return found.get(found.size() - 1);
    }

    /**
     * Searches depth first: a parent comes before its children, and the children come in child
     * order. As a result, get(0) and the index used by the tests follow layout order.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The text view whose text starts with the given words. */
    static <T extends TextView> T text(View root, Class<T> type, String start) {
        // Takes the first match in layout order; an absent label fails the test with a message
        // naming it rather than with a null dereference.
        for (T view : all(root, type)) if (view.getText().toString().startsWith(start)) return view;
        throw new AssertionError("Nothing shows " + start);
    }

    static void click(View root, String label) {
        // Runs the click, then the looper, so dialogs or pages that the click opens are showing
        // when the method returns.
        text(root, TextView.class, label).performClick();
        idle(0);
    }

    /** Fingers 0, 1 ... at the given x, y pairs; the action says which one went down or up. */
    static void touch(View view, int action, float... points) {
        // The points come as x, y pairs, so an odd last value is ignored. Each pointer id equals
        // its index, which is why the pointer index in an ACTION_POINTER_DOWN names the finger.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates: no meta state and no mouse buttons, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatch runs the view's touch handling at once; idling is left to the caller, so a test
        // can assert before posted work runs.
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch, so views must not keep it.
        event.recycle();
    }

    static void press(TouchControllerView view, int control, float dx) {
        // Presses at the control's centre, shifted dx radii along x. For example, dx 0.55 with a
        // radius of 100 px lands 55 px right of centre, with y unchanged.
        touch(view, MotionEvent.ACTION_DOWN, view.model.x[control] + dx * view.model.radius[control],
                view.model.y[control]);
    }

    static void slide(SeekBar bar, int progress) {
        // Calls the listener that the screen registered directly, in the order that a user's drag
        // produces: start, change, stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress reports the change to the listener itself with fromUser false; the next line
        // adds the fromUser true report that a drag gives.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog also gives null, which the tests use to assert that the menu
        // closed.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** A completed tap on the overlay's settings gear. */
    static void tapGear(TouchControllerView view) {
        // Presses and releases on the gear centre with no move between; a release elsewhere does
        // not count as a tap.
        press(view, TouchPadModel.SETTINGS, 0);
        touch(view, MotionEvent.ACTION_UP, view.model.x[TouchPadModel.SETTINGS],
                view.model.y[TouchPadModel.SETTINGS]);
        // Idling lets the menu dialog that the tap posts show before the caller looks for it.
        idle(0);
    }
}
