/*
 * Hosts the native game runtime in a NativeActivity and lays a touch controller and an optional
 * FPS label over it in a PopupWindow that takes no focus. Touch input goes from
 * TouchControllerView into nativePadState. Two main-thread handler loops poll the native side:
 * every 250 ms for a seven-int graphics state that restores and saves the render resolution, and
 * every 500 ms for the frame counter. The menu, layout-editor and exit dialogs pause the runtime
 * while shown, and their fields also act as guards, so only one dialog chain opens at a time.
 * onAndroidBack and onRuntimeStopped post their work to the UI thread, so they can be called from
 * any thread.
 */
package local.dmc3.runtimeprobe;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

public final class GameActivity extends NativeActivity {
    /**
     * Read once in onCreate from "unlock_all"; it picks the profile directory that
     * getGameDirectory and archiveGameSave use.
     */
    private boolean unlockedProfile;
    private GameFiles gameFiles;
    private TouchControllerView controls;
    private PopupWindow controlsWindow;
    private TextView fpsLabel;
    private final Handler fpsHandler = new Handler(Looper.getMainLooper());
    private final FpsMeter fpsMeter = new FpsMeter();
    private GameMenuDialog menuDialog;
    private ControlLayoutEditorDialog layoutDialog;
    private AlertDialog exitDialog;
    private boolean editingLayout;
    private boolean restoreGraphics = true;
    /**
     * Sequence number of the last completed change already written to preferences, so each
     * completed change is saved only once.
     */
    private int completedGraphicsSequence;
    /**
     * Latest native snapshot; replaced only when exactly seven ints come back. Below, [0] and [1]
     * are read as width and height, [2] as a status whose value 3 marks a change to save, and [3]
     * as its sequence number.
     */
    private int[] graphicsState = new int[7];
    /**
     * Guards every native call. It is set only after super.onCreate and cleared in onDestroy.
     */
    private boolean nativeReady;
    private final Handler graphicsHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 250 ms while resumed. It stops by not reposting once the runtime is not
     * ready or the activity is finishing.
     */
    private final Runnable graphicsTick = new Runnable() {
        @Override public void run() {
            if (!nativeReady || isFinishing()) return;
            int[] state=nativeGraphicsState();
            if(state!=null&&state.length==7)graphicsState=state;
            // The one-time restore waits until native reports a nonzero width and has drawn at
            // least one frame. The flag is cleared first, so a rejected request is not retried.
            if(restoreGraphics&&graphicsState[0]>0&&nativeFrameCount()>0){
                restoreGraphics=false;
                int width=getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).getInt("render_width",0);
                int height=getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).getInt("render_height",0);
                // A missing saved size (default 0) or an invalid one falls back to the size the
                // renderer already reports.
                if(!GraphicsOptions.valid(width,height)){width=graphicsState[0];height=graphicsState[1];}
                boolean widescreen=getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE)
                        .getBoolean("widescreen_enabled",true);
                // When the saved widescreen flag disagrees with the chosen size, the size is
                // replaced by the closest listed size from the set that matches the flag.
                if(widescreen!=GraphicsOptions.widescreen(width,height)){
                    int closest=GraphicsOptions.closestIndex(width,height,widescreen);
                    width=GraphicsOptions.width(closest,widescreen);
                    height=GraphicsOptions.height(closest,widescreen);
                }
                // Requests a change only for a valid size that differs from the current one, so a
                // matching size causes no reconfiguration.
                if(GraphicsOptions.valid(width,height)&&
                        (width!=graphicsState[0]||height!=graphicsState[1]))
                    nativeRequestResolution(width,height);
            }
            // Saves once per new sequence when the status is 3. The widescreen flag is derived
            // from the saved size, so the flag and the size agree at the next restore.
            if(graphicsState[2]==3&&graphicsState[3]!=completedGraphicsSequence){
                completedGraphicsSequence=graphicsState[3];
                getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).edit()
                        .putInt("render_width",graphicsState[0])
                        .putInt("render_height",graphicsState[1])
                        .putBoolean("widescreen_enabled",
                                GraphicsOptions.widescreen(graphicsState[0],graphicsState[1])).apply();
            }
            // onResume removes pending callbacks before posting, so this repost never runs two
            // loops at once.
            graphicsHandler.postDelayed(this, 250);
        }
    };
    private final Runnable fpsTick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling while the label is hidden; showFps(true) and onResume start it
            // again.
            if (!nativeReady || fpsLabel == null || fpsLabel.getVisibility() != View.VISIBLE) return;
            float fps = fpsMeter.sample(nativeFrameCount(), SystemClock.elapsedRealtime());
            fpsLabel.setText(String.format(Locale.US, "%.1f FPS", fps));
            fpsHandler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate(Bundle state) {
        // Read before super.onCreate, which starts the native activity, so these fields are set
        // before native code runs.
        unlockedProfile=getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).getBoolean("unlock_all",false);
        String treeText = getSharedPreferences(GameFiles.PREFS, MODE_PRIVATE).getString("dataTree", null);
        // With no saved tree, gameFiles stays null and openGameAsset returns -1 for every path.
        if (treeText != null) gameFiles = new GameFiles(this, Uri.parse(treeText));
        super.onCreate(state);
        nativeReady = true;
        // The callback checks nativeReady because touch events can still arrive after onDestroy
        // has cleared it.
        controls = new TouchControllerView(this, (buttons,lx,ly,rx,ry,lt,rt,now)->{
            if(nativeReady)nativePadState(buttons,lx,ly,rx,ry,lt,rt,now);
        });
        controls.setMenuAction(this::showMenu);

        FrameLayout overlay = new FrameLayout(this);
        overlay.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        fpsLabel = new TextView(this);
        fpsLabel.setText("-- FPS");
        fpsLabel.setTextSize(14);
        fpsLabel.setTextColor(0xFFA9F2C0);
        fpsLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        fpsLabel.setGravity(Gravity.CENTER);
        // 10 dp in pixels; for example, density 2.0 gives 20 px of horizontal padding and 10 px of
        // vertical padding.
        int pad=Math.round(10*getResources().getDisplayMetrics().density);
        fpsLabel.setPadding(pad,pad/2,pad,pad/2);
        GradientDrawable pill=new GradientDrawable();
        pill.setColor(0xD9161C25);
        pill.setCornerRadius(pad);
        fpsLabel.setBackground(pill);
        fpsLabel.setClickable(false);
        fpsLabel.setFocusable(false);
        FrameLayout.LayoutParams fpsParams=new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        fpsParams.topMargin=pad;
        overlay.addView(fpsLabel,fpsParams);
        // Reports the label's bottom edge (d) plus half the padding as the top-centre height the
        // controls should keep clear, or 0 when the label is hidden.
        fpsLabel.addOnLayoutChangeListener((v,a,b,c,d,e,f,g,h)->controls.reserveTopCenter(
                v.getVisibility()==View.VISIBLE?d+pad/2:0f));
        fpsLabel.setVisibility(getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).getBoolean("show_fps",false)
                ?View.VISIBLE:View.GONE);

        // The window is not focusable, so key events, Back included, keep going to the activity's
        // window and reach dispatchKeyEvent.
        controlsWindow = new PopupWindow(overlay,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                false);
        controlsWindow.setTouchable(true);
        controlsWindow.setOutsideTouchable(false);
        controlsWindow.setAnimationStyle(0);
        controlsWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        controlsWindow.setClippingEnabled(false);
        controlsWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        showControls();
    }

    private void showControls(){
        // Posting to the decor view delays showAtLocation until the anchor window exists. The
        // checks skip it when the activity is finishing or the window is already up.
        getWindow().getDecorView().post(()->{
            if(!isFinishing()&&!isDestroyed()&&controlsWindow!=null&&!controlsWindow.isShowing())
                controlsWindow.showAtLocation(getWindow().getDecorView(),Gravity.TOP|Gravity.LEFT,0,0);
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Clears any inputs held before the pause, then shows again the window that onStop
        // dismissed.
        if (controls != null) { controls.releaseAll(); showControls(); }
        if (nativeReady && fpsLabel != null) {
            // Restarts the measurement baseline, so the first reading after resume does not count
            // the paused interval.
            fpsMeter.reset(nativeFrameCount(), SystemClock.elapsedRealtime());
            fpsHandler.removeCallbacks(fpsTick);
            fpsHandler.postDelayed(fpsTick, 500);
        }
        graphicsHandler.removeCallbacks(graphicsTick);
        graphicsHandler.post(graphicsTick);
    }

    @Override protected void onPause() {
        // Stops both polling loops and releases every control, so no button stays pressed while
        // the game is in the background.
        fpsHandler.removeCallbacks(fpsTick);
        graphicsHandler.removeCallbacks(graphicsTick);
        if (controls != null) controls.releaseAll();
        super.onPause();
    }

    @Override protected void onStop() {
        if (controlsWindow != null) controlsWindow.dismiss();
        super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && controls != null) controls.releaseAll();
    }

    /**
     * Returns the int from gameFiles.openReadOnly, or -1 when no data tree is set or opening
     * throws an IOException or a RuntimeException.
     */
    public int openGameAsset(String assetPath) {
        if (gameFiles == null) return -1;
        try {
            return gameFiles.openReadOnly(assetPath);
        } catch (IOException | RuntimeException e) {
            Log.w("DMC3Launcher", "Cannot open game asset: " + assetPath, e);
            return -1;
        }
    }

    /**
     * Returns four strings: the native library directory, the cache directory, then a driver
     * directory and a driver file name. The last two are empty when the "turnip_driver" preference
     * (default true) is off or the API level is below P.
     */
    public String[] getVulkanDriverConfig() {
        String libraryDirectory = getApplicationInfo().nativeLibraryDir;
        boolean turnipDriver = getSharedPreferences(GameFiles.PREFS, MODE_PRIVATE)
                .getBoolean("turnip_driver", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        return new String[] {
            libraryDirectory,
            getCacheDir().getAbsolutePath(),
            turnipDriver ? libraryDirectory + "/" : "",
            turnipDriver ? "libturnip.so" : ""
        };
    }

    public String getGameDirectory() {
        return GameProfiles.directory(getFilesDir(), unlockedProfile).getAbsolutePath();
    }

    /**
     * Returns false and logs the error when recording the save throws an IOException.
     */
    public boolean archiveGameSave() {
        try {
            GameProfiles.recordSave(getFilesDir(), unlockedProfile, true);
            return true;
        } catch (IOException exception) {
            Log.e("DMC3Launcher", "Could not archive saved progress", exception);
            return false;
        }
    }

    private void showMenu(){
        // A non-null dialog field means that dialog is open, so the early return keeps the menu
        // from stacking. Controls are released before pausing so no input stays held.
        if(!nativeReady||isFinishing()||menuDialog!=null||layoutDialog!=null||exitDialog!=null)return;
        controls.releaseAll();
        nativeSetPaused(true);
        menuDialog=new GameMenuDialog(this,new GameMenuDialog.Actions(){
            // Returns a clone, so changes made by the dialog cannot alter the activity's snapshot.
            public int[] graphicsState(){return graphicsState.clone();}
            public void resolution(int width,int height){
                // A manual choice cancels the pending restore, so the saved preference cannot
                // override it later.
                restoreGraphics=false;
                // A negative result shows a toast. The state is read again either way, so the menu
                // sees what native actually holds.
                if(nativeRequestResolution(width,height)<0)Toast.makeText(GameActivity.this,
                        "The renderer is not ready for this resolution.",Toast.LENGTH_SHORT).show();
                int[] requested=nativeGraphicsState();
                if(requested!=null&&requested.length==7)graphicsState=requested;
            }
            public boolean showFps(){return fpsLabel.getVisibility()==View.VISIBLE;}
            public void showFps(boolean enabled){
                getSharedPreferences(GameFiles.PREFS,MODE_PRIVATE).edit().putBoolean("show_fps",enabled).apply();
                fpsLabel.setVisibility(enabled?View.VISIBLE:View.GONE);
                // Clears the reserved top area immediately when the label is hidden.
                if(!enabled)controls.reserveTopCenter(0f);
                fpsHandler.removeCallbacks(fpsTick);
                // Resets the baseline so the first reading after enabling starts fresh.
                fpsMeter.reset(nativeFrameCount(),SystemClock.elapsedRealtime());
                if(enabled)fpsHandler.post(fpsTick);
            }
            public float controlsScale(){return controls.controlScale();}
            public float controlsOpacity(){return controls.controlOpacity();}
            public boolean controlsVisible(){return controls.controlsVisible();}
            public void controls(float scale,float opacity,boolean visible){
                controls.configure(scale,opacity,visible);
            }
            public void editControls(){showLayoutEditor();}
            public void resume(){if(menuDialog!=null)menuDialog.dismiss();}
            public void exit(){exitToLauncher();}
        });
        // Unpauses on dismissal unless the menu closed because the layout editor opened, which
        // keeps the game paused.
        menuDialog.setOnDismissListener(dialog->{
            menuDialog=null;
            if(nativeReady&&!isFinishing()&&!editingLayout)nativeSetPaused(false);
        });
        menuDialog.show();
    }

    private void showLayoutEditor(){
        if(layoutDialog!=null||!nativeReady||isFinishing())return;
        // Set before the menu is dismissed, so the menu's dismiss listener sees it and does not
        // unpause.
        editingLayout=true;
        controls.releaseAll();
        nativeSetPaused(true);
        if(menuDialog!=null)menuDialog.dismiss();
        layoutDialog=new ControlLayoutEditorDialog(this,controls);
        layoutDialog.setOnDismissListener(dialog->{
            layoutDialog=null;
            editingLayout=false;
            // Closing the editor goes back to the menu, and showMenu pauses the runtime again.
            if(nativeReady&&!isFinishing()&&!isDestroyed())showMenu();
        });
        layoutDialog.show();
    }

    private void exitToLauncher(){
        if(controls!=null)controls.releaseAll();
        // The result tells the caller to go back to its main menu and passes this process's pid.
        setResult(RESULT_OK,new Intent()
                .putExtra("returnToMainMenu",true)
                .putExtra("oldGamePid",android.os.Process.myPid()));
        finish();
    }

    public void onAndroidBack(){
        runOnUiThread(()->{
            // Back first cancels the editor, else closes the menu, else opens the exit prompt. It
            // does nothing while the prompt is already showing.
            if(!nativeReady||isFinishing()||isDestroyed()||exitDialog!=null)return;
            if(layoutDialog!=null){layoutDialog.cancel();return;}
            if(menuDialog!=null){menuDialog.dismiss();return;}
            controls.releaseAll();
            nativeSetPaused(true);
            exitDialog=new AlertDialog.Builder(this)
                    .setTitle("Exit game")
                    .setMessage("Do you want to exit the game?")
                    .setPositiveButton("Yes",(dialog,which)->exitToLauncher())
                    .setNegativeButton("No",(dialog,which)->{})
                    .create();
            exitDialog.setCanceledOnTouchOutside(false);
            exitDialog.setOnDismissListener(dialog->{
                exitDialog=null;
                // Unpauses only when no other dialog is left open.
                if(nativeReady&&!isFinishing()&&menuDialog==null&&layoutDialog==null)nativeSetPaused(false);
            });
            exitDialog.show();
        });
    }

    public void onRuntimeStopped(int status){
        runOnUiThread(()->{
            if(isFinishing()||isDestroyed())return;
            // Status 0 ends normally with RESULT_OK and no message. 32 reports a GPU driver
            // failure, 21, 22 and 29 report an unsupported section, and any other value reports a
            // generic runtime error.
            String message=status==0?null:status==32
                    ?"Could not load the GPU driver. Select the system driver in the launcher."
                    :status==21||status==22||status==29
                            ?"This part of the game is not supported yet."
                            :"The game stopped because of a runtime error.";
            setResult(status==0?RESULT_OK:RESULT_CANCELED,new Intent().putExtra(
                    "message",message));
            finish();
        });
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event){
        // Consumes every Back key event but acts only on a non-cancelled ACTION_UP, so one press
        // triggers once.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            if(event.getAction()==KeyEvent.ACTION_UP&&!event.isCanceled())onAndroidBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed(){onAndroidBack();}

    @Override protected void onDestroy(){
        // Dismiss listeners are removed before each dismiss, so closing the dialogs here neither
        // reopens the menu nor starts the loops again. The runtime is unpaused explicitly instead.
        fpsHandler.removeCallbacksAndMessages(null);
        graphicsHandler.removeCallbacksAndMessages(null);
        if(exitDialog!=null){exitDialog.setOnDismissListener(null);exitDialog.dismiss();exitDialog=null;}
        if(layoutDialog!=null){layoutDialog.setOnDismissListener(null);layoutDialog.dismiss();layoutDialog=null;}
        if(menuDialog!=null){menuDialog.setOnDismissListener(null);menuDialog.dismiss();menuDialog=null;}
        if(nativeReady)nativeSetPaused(false);
        if(controls!=null)controls.releaseAll();
        nativeReady=false;
        if (controlsWindow != null) controlsWindow.dismiss();
        super.onDestroy();
        // Ends the whole process, native runtime included, after the activity's own teardown.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Entry points into the native runtime. Every Java call to them is guarded by nativeReady.
     */
    private static native void nativePadState(int buttons, float lx, float ly,
            float rx, float ry, int lt, int rt, long sampleTime);
    private static native void nativeSetPaused(boolean paused);
    private static native int[] nativeGraphicsState();
    private static native int nativeRequestResolution(int width,int height);
    private static native long nativeFrameCount();
}
