/*
 * Builds the launcher screen in code, collects the game folder, executable and saves through the
 * system document pickers, and keeps every choice in the preferences file named by
 * GameFiles.PREFS. Every picker result arrives in onActivityResult, where a failed check becomes
 * the message line and leaves the earlier choice in place. refresh then redraws every label, save
 * button and switch from the preferences. Start checks the folder, then the executable, prepares
 * the profile, ends any earlier game process and opens GameActivity for a result, whose message
 * and process id come back through the same callback.
 */
package local.dmc3.runtimeprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's start: picks the game folder and executable, imports and selects saves, keeps the
 * options that GameActivity reads, and starts the game screen.
 */
public final class LauncherActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker, or the game screen, is answering.
     */
    static final int PICK_FOLDER = 1, PICK_EXE = 2, PICK_SAVE = 3, PLAY = 4;
    private static final int BG = 0xFF130E12;
    private static final int CARD = 0xFF25171E;
    private static final int RED = 0xFFD54B60;
    private static final int TEXT = 0xFFF1E7E1;
    private static final int MUTED = 0xFFB5A5AA;

    /**
     * Replaced after the game screen returns, so every read must go through this field rather than
     * a kept reference.
     */
    private SharedPreferences prefs;
    private TextView folderLabel, exeLabel, profileLabel, message;
    private LinearLayout saves;
    /**
     * Each switch mirrors the preference key that was given to toggle when it was built.
     */
    private Switch unlockAll, turnip, widescreen;
    /** Set while refresh() writes the switches, so their listeners don't store it again. */
    private boolean updating;
    /** The ended game screen's process, which may still be running when Start comes again. */
    private int oldGamePid;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        prefs = getSharedPreferences(GameFiles.PREFS, MODE_PRIVATE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(16), dp(20), dp(20));
        ScrollView scroller = new ScrollView(this);
        scroller.setBackgroundColor(BG);
        scroller.addView(column);
        setContentView(scroller);

        TextView title = text("GAME LAUNCHER", 20, TEXT);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        column.addView(title);
        // The single message line: show replaces its text, so only the latest result or error is
        // visible.
        message = text("", 12, RED);
        column.addView(message);
        folderLabel = text("", 12, MUTED);
        column.addView(folderLabel);
        // The folder picker returns a document tree rather than a file, and GameFiles later checks
        // that tree as a whole folder.
        column.addView(button("Choose game folder", false, () -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)));
        exeLabel = text("", 12, MUTED);
        column.addView(exeLabel);
        column.addView(button("Choose game executable", false, () -> pick(PICK_EXE)));
        column.addView(button("Import completed save", false, () -> pick(PICK_SAVE)));
        column.addView(text("SAVES", 10, MUTED));
        saves = new LinearLayout(this);
        saves.setOrientation(LinearLayout.VERTICAL);
        column.addView(saves);
        // toggle reads the stored value before it attaches the listener, so building the switches
        // writes nothing back.
        unlockAll = toggle(column, "Unlock All", "unlock_all", false);
        turnip = toggle(column, "Turnip GPU driver (off: the system driver)", "turnip_driver", true);
        widescreen = toggle(column, "Widescreen", "widescreen_enabled", true);
        profileLabel = text("", 12, MUTED);
        column.addView(profileLabel);
        column.addView(button("Start game", true, this::start));
        // Fills the labels, save list and switches from the stored state before the screen is
        // first shown.
        refresh();
    }

    /**
     * Any MIME type is accepted, so no file is hidden by its type; the request code alone tells
     * the results apart.
     */
    private void pick(int request) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PLAY) {
            // The game screen wrote the same preferences from its own process: reload them.
            prefs = getSharedPreferences(GameFiles.PREFS, MODE_MULTI_PROCESS);
            // The previous id is kept when the extra is missing, so a result without it does not
            // lose track of a process that may still run.
            if (data != null) oldGamePid = data.getIntExtra("oldGamePid", oldGamePid);
            if (data != null && data.getStringExtra("message") != null) show(data.getStringExtra("message"));
        } else if (result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                if (request == PICK_FOLDER) {
                    // The read grant is made persistable before the check so the tree stays
                    // readable later; if the check throws, dataTree keeps its earlier value.
                    getContentResolver().takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    new GameFiles(this, uri).validateDataFolder();
                    // Stored only after validateDataFolder passes, so a rejected folder leaves the
                    // previously accepted tree in place.
                    prefs.edit().putString("dataTree", uri.toString()).apply();
                    show("Game folder accepted.");
                } else if (request == PICK_EXE) {
                    importExecutable(uri);
                } else if (request == PICK_SAVE) {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        // openInputStream can return null, and that is turned into a readable
                        // error instead of a NullPointerException.
                        if (in == null) throw new IOException("Cannot read the selected save.");
                        GameProfiles.importCompleted(getFilesDir(), in);
                    }
                    show("Completed save imported.");
                }
            } catch (Exception e) {
                // Every failure from validation, copying or import ends here as the message text;
                // refresh still runs afterwards.
                show(e.getMessage());
            }
        }
        refresh();
    }

    /** Only a copy that passes GameFiles.validateExe is kept and marks the executable selected. */
    private void importExecutable(Uri uri) throws Exception {
        // The copy goes straight to the final path, so a failed check must delete it and clear the
        // flag; otherwise an executable accepted earlier would still count as ready.
        File exe = GameFiles.executable(this);
        try {
            GameProfiles.mkdir(exe.getParentFile());
            try (InputStream in = getContentResolver().openInputStream(uri);
                    OutputStream out = new FileOutputStream(exe)) {
                if (in == null) throw new IOException("Cannot read the selected file.");
                // Copies in 64 KiB chunks until read returns -1; try-with-resources closes both
                // streams before validateExe reads the file.
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            GameFiles.validateExe(exe);
        } catch (Exception e) {
            exe.delete();
            prefs.edit().putBoolean(GameFiles.EXE_SELECTED, false).apply();
            // Rethrown so that onActivityResult shows the reason.
            throw e;
        }
        prefs.edit().putBoolean(GameFiles.EXE_SELECTED, true).apply();
        show("Executable accepted: " + GameFiles.displayName(this, uri));
    }

    /**
     * Both the flag and the file are needed, so a file that is gone, or a copy that failed its
     * check, reads as not chosen.
     */
    private boolean exeReady() {
        return prefs.getBoolean(GameFiles.EXE_SELECTED, false) && GameFiles.executable(this).isFile();
    }

    private void start() {
        // Folder first, then executable, so only the first missing choice is reported.
        if (prefs.getString("dataTree", null) == null) { show("Choose the game folder first."); return; }
        if (!exeReady()) { show("Choose the game executable first."); return; }
        try {
            // Prepares the files under getFilesDir for the profile that unlock_all picks; if that
            // throws, the game is not started.
            GameProfiles.prepare(getFilesDir(), prefs.getBoolean("unlock_all", false));
        } catch (IOException e) {
            show(e.getMessage());
            return;
        }
        // The new game screen must start in a fresh process, with its runtime loaded afresh.
        if (oldGamePid != 0) android.os.Process.killProcess(oldGamePid);
        // Cleared so that a second Start without a returned id kills nothing.
        oldGamePid = 0;
        startActivityForResult(new Intent(this, GameActivity.class), PLAY);
    }

    private void select(GameProfiles.SaveEntry entry) {
        try {
            // GameProfiles does the file work first, so unlock_all changes only when that
            // succeeds.
            GameProfiles.select(getFilesDir(), entry);
            // The game starts on the chosen save's profile.
            prefs.edit().putBoolean("unlock_all", entry.unlocked).apply();
            show("Selected: " + entry.title);
        } catch (IOException e) {
            show(e.getMessage());
        }
        // Runs even after a failure, so the list matches what is on disk.
        refresh();
    }

    private void refresh() {
        folderLabel.setText(prefs.getString("dataTree", null) == null
                ? "Game folder: not chosen" : "Game folder: ready");
        exeLabel.setText(exeReady() ? "Executable: ready" : "Executable: not chosen");
        // Read once here so the profile label and the Unlock All switch always agree.
        boolean unlocked = prefs.getBoolean("unlock_all", false);
        profileLabel.setText(unlocked ? "Profile: Completed (Unlock All)" : "Profile: Normal");
        // The buttons are rebuilt on every refresh, so each lambda holds an entry from the current
        // saves list.
        saves.removeAllViews();
        for (GameProfiles.SaveEntry entry : GameProfiles.saves(getFilesDir())) {
            saves.addView(button(entry.title, false, () -> select(entry)));
        }
        // setChecked fires the listeners; without this guard each changed switch would store its
        // value and call refresh again from inside refresh.
        updating = true;
        unlockAll.setChecked(unlocked);
        turnip.setChecked(prefs.getBoolean("turnip_driver", true));
        widescreen.setChecked(prefs.getBoolean("widescreen_enabled", true));
        updating = false;
    }

    private Switch toggle(LinearLayout parent, String label, String key, boolean fallback) {
        Switch value = new Switch(this);
        value.setText(label);
        value.setTextColor(TEXT);
        value.setChecked(prefs.getBoolean(key, fallback));
        value.setOnCheckedChangeListener((CompoundButton view, boolean checked) -> {
            if (updating) return;
            // Unlock All can only be turned on while GameProfiles reports a completed profile;
            // turning it off is always stored.
            if (key.equals("unlock_all") && checked && !GameProfiles.available(getFilesDir())) {
                show("Import a completed PC save to use Unlock All.");
                // Reverting runs this listener again with checked false, which stores false and
                // refreshes.
                view.setChecked(false);
                return;
            }
            // apply writes in the background; refresh then updates the profile label, which
            // depends on unlock_all.
            prefs.edit().putBoolean(key, checked).apply();
            refresh();
        });
        parent.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        return value;
    }

    private void show(String text) {
        message.setText(text);
    }

    private TextView text(String value, float size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(0, dp(6), 0, dp(2));
        return text;
    }

    private Button button(String label, boolean primary, Runnable action) {
        Button value = new Button(this);
        value.setText(label);
        value.setAllCaps(false);
        value.setTextColor(TEXT);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? 0xFF8A2C42 : CARD);
        shape.setCornerRadius(dp(9));
        shape.setStroke(dp(1), primary ? RED : 0xFF56303D);
        value.setBackground(shape);
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * Converts density-independent units to whole pixels: at density 2.75, dp(20) gives 55.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
