/*
 * Repeats onTick on the main Looper: start posts one delayed tick, and each tick reposts itself
 * until tickCount reaches repeatCount, with 0 meaning no limit. stop removes the pending tick but
 * keeps tickCount; reset also zeroes it.
 */
package rs.lib.mp.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Ticks on the main thread every delay until it has ticked repeatCount times (0: until stopped).
 */
public final class DelayTimer {
    public final Signal<Event> onTick = new Signal<>();
    private final long delayMs;
    private final int repeatCount;
    private int tickCount;
    private boolean running;
    private Handler handler;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickCount++;
            // Example: repeatCount 3 ticks at one, two and three delays, then running turns false
            // with nothing posted; without reset, a later start ticks once and stops.
            if (repeatCount != 0 && tickCount >= repeatCount) {
                running = false;
            } else {
                handler.postDelayed(this, delayMs);
            }
            // Dispatch comes after the repost, so a listener that calls stop also removes the tick
            // just posted.
            onTick.dispatch(new Event("tick"));
        }
    };

    public DelayTimer(long delayMs, int repeatCount) {
        this.delayMs = delayMs;
        this.repeatCount = repeatCount;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(tick, delayMs);
    }

    public void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    public void reset() {
        stop();
        tickCount = 0;
    }

    public boolean isRunning() {
        return running;
    }
}
