/*
 * Robolectric tests press LauncherActivity's buttons and answer each picker with a document from
 * the local documents provider, then check the message line, labels and preferences. They cover a
 * folder refused for a missing audio file without losing the earlier one, a refused executable
 * being removed, importing a completed save and refusing an all-zero one, selecting an older save,
 * the options' stored values and the Unlock All refusal, the order of Start's checks, and
 * reloading preferences written by the game screen's process before ending that process on the
 * next start.
 */
package local.dmc3.runtimeprobe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import static local.dmc3.runtimeprobe.Screens.click;
import static local.dmc3.runtimeprobe.Screens.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1 to L6: the launcher's jobs, with the pickers' results handed in as the system would. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Each test's game folders and files live here and are removed afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private LauncherActivity launcher;
    private View screen;

    @Before public void setUp() {
        // Prepared before the launcher is built, so the document URIs in the tests can be opened.
        Screens.documents();
        // setup runs the activity up to resumed, so the launcher has refreshed once.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen = launcher.getWindow().getDecorView();
    }

    /** Clicks the button, then answers the picker it opened with the given document. */
    private Intent pick(String button, String action, Uri result) {
        click(screen, button);
        // The picker intent is taken from the activities the launcher started and answered as the
        // system would.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(result));
        return picker;
    }

    /**
     * A URI the launcher reads like any picked document.
     */
    private Uri document(File file) {
        return LocalDocumentsProvider.document(Screens.DOCUMENTS, file);
    }

    private void shows(String text) {
        Screens.text(screen, TextView.class, text);
    }

    @Test public void gameFolderIsCheckedBeforeItIsKept() throws Exception {
        File folder = Screens.gameFolder(temp.newFolder("game"));
        Uri tree = LocalDocumentsProvider.tree(Screens.DOCUMENTS, folder);
        pick("Choose game folder", Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertEquals(tree.toString(), prefs().getString("dataTree", null));
        shows("Game folder: ready");

        File incomplete = Screens.gameFolder(temp.newFolder("incomplete"));
        // Without one audio file validateDataFolder fails; the message names the file and dataTree
        // keeps the first folder.
        new File(incomplete, "native/sound/Battle_00.ogg").delete();
        pick("Choose game folder", Intent.ACTION_OPEN_DOCUMENT_TREE,
                LocalDocumentsProvider.tree(Screens.DOCUMENTS, incomplete));
        shows("Incomplete audio: native/sound/Battle_00.ogg is missing.");
        assertEquals(tree.toString(), prefs().getString("dataTree", null));
    }

    @Test public void anUnsupportedExecutableIsRefused() throws Exception {
        File exe = temp.newFile("game.exe");
        // Content that is not the supported build, so validateExe refuses it.
        Files.write(exe.toPath(), "MZ not the supported build".getBytes("US-ASCII"));
        pick("Choose game executable", Intent.ACTION_OPEN_DOCUMENT, document(exe));
        shows("Unsupported EXE.");
        // The refused copy is deleted and the selection flag cleared.
        assertFalse(GameFiles.executable(launcher).exists());
        assertFalse(prefs().getBoolean(GameFiles.EXE_SELECTED, true));
        shows("Executable: not chosen");
    }

    @Test public void completedSaveIsImportedAndAnEmptyOneRefused() throws Exception {
        File files = launcher.getFilesDir();
        pick("Import completed save", Intent.ACTION_OPEN_DOCUMENT,
                document(Screens.save(temp.newFile("save0.sav"), 9)));
        shows("Completed save imported.");
        assertTrue(GameProfiles.available(files));
        assertTrue(new File(GameProfiles.directory(files, true), "save0.sav").isFile());
        // The imported save appears as a button in the saves list.
        shows("Completed PC save (original)");

        File empty = temp.newFile("empty.sav");
        // A zeroed buffer of SAVE_BYTES is refused.
        Files.write(empty.toPath(), new byte[GameProfiles.SAVE_BYTES]);
        pick("Import completed save", Intent.ACTION_OPEN_DOCUMENT, document(empty));
        shows("The selected save is empty or invalid.");
    }

    @Test public void choosingAnOlderSaveMakesItCurrentOnItsProfile() throws Exception {
        File files = launcher.getFilesDir();
        // The current save holds 1; recordSave keeps it as an older entry, and then the current
        // one is rewritten with 2.
        File current = Screens.save(new File(GameProfiles.directory(files, true), "save0.sav"), 1);
        File older = GameProfiles.recordSave(files, true, false);
        Screens.save(current, 2);
        // Rebuilds the launcher so its saves list includes the recorded copy.
        setUp();
        click(screen, "Completed - ");
        // Selecting copies the older bytes over the current save and turns unlock_all on for the
        // completed profile.
        assertArrayEquals(Files.readAllBytes(older.toPath()), Files.readAllBytes(current.toPath()));
        assertTrue(prefs().getBoolean("unlock_all", false));
        shows("Profile: Completed");
    }

    @Test public void optionsKeepTheirPreferences() {
        // Both switches start on, so one click turns each of them off.
        click(screen, "Turnip GPU driver");
        click(screen, "Widescreen");
        assertFalse(prefs().getBoolean("turnip_driver", true));
        assertFalse(prefs().getBoolean("widescreen_enabled", true));
        // With no completed save, turning Unlock All on is refused and the switch goes back off.
        click(screen, "Unlock All");
        shows("Import a completed PC save to use Unlock All.");
        assertFalse(prefs().getBoolean("unlock_all", false));
        assertFalse(Screens.text(screen, android.widget.Switch.class, "Unlock All").isChecked());
    }

    @Test public void startOpensTheGameScreenAndShowsItsResult() throws Exception {
        click(screen, "Start game");
        shows("Choose the game folder first.");
        // Nothing starts until both checks pass.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        prefs().edit().putString("dataTree", LocalDocumentsProvider.tree(Screens.DOCUMENTS,
                Screens.gameFolder(temp.newFolder("game"))).toString()).commit();
        click(screen, "Start game");
        shows("Choose the game executable first.");
        // Behind the executable check: the state that it leaves for a matching file.
        File exe = GameFiles.executable(launcher);
        exe.getParentFile().mkdirs();
        // One byte is enough, since exeReady only checks the flag and that the file exists.
        Files.write(exe.toPath(), new byte[] {1});
        prefs().edit().putBoolean(GameFiles.EXE_SELECTED, true).commit();
        click(screen, "Start game");
        Intent game = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        shadowOf(launcher).receiveResult(game, Activity.RESULT_CANCELED,
                new Intent().putExtra("message", "This part of the game is not supported yet."));
        shows("This part of the game is not supported yet.");
    }

    @Test public void theGameProcessesSettingsSurviveAndStartEndsItsOldProcess() throws Exception {
        String tree = LocalDocumentsProvider.tree(Screens.DOCUMENTS,
                Screens.gameFolder(temp.newFolder("game"))).toString();
        File exe = GameFiles.executable(launcher);
        exe.getParentFile().mkdirs();
        Files.write(exe.toPath(), new byte[] {1});
        prefs().edit().putString("dataTree", tree).putBoolean(GameFiles.EXE_SELECTED, true).commit();
        click(screen, "Start game");
        Intent game = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Written as the game screen's own process would, past the launcher's loaded copy.
        File file = new File(launcher.getDataDir(), "shared_prefs/launcher.xml");
        // The launcher's loaded copy still has widescreen on, so only a reload after the game's
        // result can show it off.
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>"
                + "<string name=\"dataTree\">" + tree + "</string>"
                + "<boolean name=\"" + GameFiles.EXE_SELECTED + "\" value=\"true\" />"
                + "<boolean name=\"widescreen_enabled\" value=\"false\" />"
                + "<int name=\"render_width\" value=\"1280\" />"
                + "<string name=\"control_layout\">saved layout</string></map>").getBytes("UTF-8"));
        shadowOf(launcher).receiveResult(game, Activity.RESULT_OK,
                new Intent().putExtra("returnToMainMenu", true).putExtra("oldGamePid", 4242));
        // An unchecked switch shows the file was read again when the game screen returned.
        assertFalse(Screens.text(screen, android.widget.Switch.class, "Widescreen").isChecked());

        click(screen, "Turnip GPU driver");
        // Waits for the write that apply started to reach the file.
        android.app.QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The launcher's write kept keys it never sets itself, so it started from the reloaded
        // file rather than its older copy.
        assertTrue(saved.contains("render_width") && saved.contains("saved layout"));

        click(screen, "Start game");
        // Start ends the process id the game screen returned before opening a new game screen.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertEquals(game.getComponent(), shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent());
    }
}
