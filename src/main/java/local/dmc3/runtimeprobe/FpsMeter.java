/*
 * Turns the frames counted between two calls into frames per second, each sample becoming the
 * baseline for the next.
 */
package local.dmc3.runtimeprobe;

final class FpsMeter {
    private long lastFrames;
    private long lastTime;

    void reset(long frames, long timeMs) {
        lastFrames = frames;
        lastTime = timeMs;
    }

    float sample(long frames, long timeMs) {
        long elapsed = timeMs - lastTime;
        long frameDelta = frames - lastFrames;
        reset(frames, timeMs);
        // 90 frames over 1500 ms gives 60; zero elapsed time or a falling frame count gives 0.
        return elapsed > 0 && frameDelta >= 0
                ? frameDelta * 1000.0F / elapsed : 0.0F;
    }
}
