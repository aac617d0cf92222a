package local.dmc3.runtimeprobe;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native runtime (engine and renderer), which is not ours and cannot run
 * here: GameActivity's native methods, worked out plainly from the Robolectric clock. Frames run
 * at 60 a second while not paused; the renderer starts at 640 x 480 with its first frame, and a
 * requested size is applied CHANGE_MS later.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowNativeActivity {
    static final long CHANGE_MS = 200;
    private static long startedAt, pausedAt, pausedFor, applyAt;
    private static int width, height, status, completed, pendingWidth, pendingHeight, requests;
    /** The last pad state that the game screen handed over. */
    public static int buttons, lt, rt;
    public static float lx, ly, rx, ry;
    public static long sampleTime;

    @Override
    protected void loaded() {
        startedAt = SystemClock.uptimeMillis();
        pausedAt = -1;
        pausedFor = applyAt = 0;
        width = 640;
        height = 480;
        status = completed = pendingWidth = pendingHeight = requests = 0;
        buttons = lt = rt = 0;
        lx = ly = rx = ry = 0f;
        sampleTime = 0;
    }

    /** Marks the last change failed, as a renderer that cannot take a size would. */
    public static void failLastChange() {
        status = 4;
    }

    @Implementation
    protected static void nativePadState(int buttons, float lx, float ly, float rx, float ry,
            int lt, int rt, long sampleTime) {
        ShadowGameActivity.buttons = buttons;
        ShadowGameActivity.lx = lx;
        ShadowGameActivity.ly = ly;
        ShadowGameActivity.rx = rx;
        ShadowGameActivity.ry = ry;
        ShadowGameActivity.lt = lt;
        ShadowGameActivity.rt = rt;
        ShadowGameActivity.sampleTime = sampleTime;
    }

    @Implementation
    protected static void nativeSetPaused(boolean paused) {
        long now = SystemClock.uptimeMillis();
        if (paused && pausedAt < 0) pausedAt = now;
        if (!paused && pausedAt >= 0) {
            pausedFor += now - pausedAt;
            pausedAt = -1;
        }
    }

    @Implementation
    protected static long nativeFrameCount() {
        long now = SystemClock.uptimeMillis();
        long paused = pausedFor + (pausedAt >= 0 ? now - pausedAt : 0);
        return Math.max(0, now - startedAt - paused) * 60 / 1000;
    }

    /** [0] width, [1] height, [2] status, [3] last completed change, [4] [5] pending size, [6] last request. */
    @Implementation
    protected static int[] nativeGraphicsState() {
        if (status == 1 && SystemClock.uptimeMillis() >= applyAt) {
            width = pendingWidth;
            height = pendingHeight;
            status = 3;
            completed++;
        }
        boolean running = nativeFrameCount() > 0;
        return new int[] {running ? width : 0, running ? height : 0, status, completed,
                pendingWidth, pendingHeight, requests};
    }

    @Implementation
    protected static int nativeRequestResolution(int width, int height) {
        nativeGraphicsState();
        if (GraphicsOptions.busy(status) || !GraphicsOptions.valid(width, height)) return -1;
        pendingWidth = width;
        pendingHeight = height;
        requests++;
        status = 1;
        applyAt = SystemClock.uptimeMillis() + CHANGE_MS;
        return 0;
    }
}
