/*
 * Checks the calls that GameActivity answers for the native runtime. Each test builds a fresh game
 * screen through Screens, and steers it by writing shared preferences before that screen is built.
 * setUp registers the local documents provider first, because the game folder is stored and
 * reached as a tree URI under that authority. The tests cover opening game files as raw
 * descriptors, the Vulkan driver paths, the save directory per profile with save archiving, and
 * the result that finishes the screen when the runtime stops.
 */
package local.dmc3.runtimeprobe;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** G7: the calls that the native runtime makes on the game screen. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeCallsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before public void setUp() {
        Screens.documents();
    }

    @Test public void openGameAssetHandsOverAReadableDescriptor() throws Exception {
        // gameFolder fills the new folder with the files that pass validation and creates
        // native/rom, which the next line writes into.
        File folder = Screens.gameFolder(temp.newFolder("game"));
        Files.write(new File(folder, "native/rom/Stage.bin").toPath(), new byte[] {7, 8, 9});
        // No dataTree preference is stored yet, so even an existing file cannot be opened and the
        // call answers -1.
        assertEquals(-1, Screens.game().get().openGameAsset("native/rom/Stage.bin"));

        // Stores the folder the way a folder picker result would be kept: a tree URI under the
        // DOCUMENTS authority whose document id is the absolute path.
        Screens.prefs().edit().putString("dataTree",
                LocalDocumentsProvider.tree(Screens.DOCUMENTS, folder).toString()).commit();
        // A new screen is built after the commit so that it reads the stored tree.
        GameActivity game = Screens.game().get();
        // The second spelling shows that the lookup ignores letter case and accepts a backslash as
        // a separator.
        for (String path : new String[] {"native/rom/Stage.bin", "NATIVE\\Rom/stage.BIN"}) {
            int fd = game.openGameAsset(path);
            // Reading /proc/self/fd/N proves the returned number is a descriptor still open in
            // this process after the call returns.
            assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)));
        }
        // Each of these is refused: a missing file, a parent step, an absolute path, an empty
        // segment, a trailing slash and a folder instead of a file.
        for (String path : new String[] {"native/rom/missing.bin", "native/../GDATA.AFS",
                "/GDATA.AFS", "native//rom/Stage.bin", "native/rom/Stage.bin/", "native/rom"}) {
            // The path is the assertion message, so a failure names the case.
            assertEquals(path, -1, game.openGameAsset(path));
        }
    }

    @Test public void driverConfigFollowsTheTurnipOption() {
        String[] turnip = Screens.game().get().getVulkanDriverConfig();
        // With the default options the driver path at index 2 is index 0 plus a trailing slash,
        // and index 3 names the driver library.
        assertEquals(turnip[0] + "/", turnip[2]);
        assertEquals("libturnip.so", turnip[3]);
        // Turning the option off and building a new screen empties both entries.
        Screens.prefs().edit().putBoolean("turnip_driver", false).commit();
        String[] system = Screens.game().get().getVulkanDriverConfig();
        assertEquals("", system[2]);
        assertEquals("", system[3]);
    }

    @Test public void gameDirectoryAndArchiveFollowTheProfile() throws Exception {
        GameActivity normal = Screens.game().get();
        assertTrue(normal.getGameDirectory().endsWith("/imported/game"));
        // The normal profile has no save yet, so there is nothing to archive and the call answers
        // false.
        assertFalse(normal.archiveGameSave());

        // unlock_all moves the screen to the other profile's directory, which must be the one that
        // GameProfiles.directory gives for true.
        Screens.prefs().edit().putBoolean("unlock_all", true).commit();
        GameActivity unlocked = Screens.game().get();
        File directory = new File(unlocked.getGameDirectory());
        assertEquals(GameProfiles.directory(unlocked.getFilesDir(), true), directory);
        // Writes a save of the accepted length with byte 100 set to 5, so archiving has a real
        // save to copy.
        Screens.save(new File(directory, "save0.sav"), 5);
        assertTrue(unlocked.archiveGameSave());
        // One archive run leaves exactly one entry in the .save-history folder.
        assertEquals(1, new File(directory, ".save-history").list().length);
    }

    @Test public void runtimeStopFinishesWithItsMessage() {
        // Status 0 is the clean stop with no message, while 32, 21 and 7 each pair with the
        // message at the same index.
        int[] statuses = {0, 32, 21, 7};
        String[] messages = {null, "Could not load the GPU driver. Select the system driver in the launcher.",
                "This part of the game is not supported yet.", "The game stopped because of a runtime error."};
        for (int i = 0; i < statuses.length; i++) {
            GameActivity game = Screens.game().get();
            game.onRuntimeStopped(statuses[i]);
            assertTrue(game.isFinishing());
            // Only status 0 finishes with RESULT_OK; every other status here gives
            // RESULT_CANCELED.
            assertEquals(statuses[i] == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    shadowOf(game).getResultCode());
            Intent result = shadowOf(game).getResultIntent();
            // The result intent is set even for status 0, and there the message extra reads null.
            assertEquals(messages[i], result.getStringExtra("message"));
        }
    }
}
