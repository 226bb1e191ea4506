/*
 * Delivers posted calls to one thread in one of two modes, set by the constructor. A looper
 * controller forwards each call to a Handler. The no-argument one registers itself with Platform
 * for the calling thread and holds calls until afterFrame drains them. dispose stops both paths
 * and drops whatever is pending.
 */
package app.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import rs.lib.mp.Platform;

/**
 * Runs posted calls on one thread. A thread with a looper gets them through its Handler; the
 * renderer's GL thread, which has none, queues them and runs them after each frame.
 */
public class ThreadController {
    private final Thread thread;
    private final Looper looper;
    private final Handler handler;
    private final ArrayList<Function0<?>> queue = new ArrayList<>();
    private boolean disposed;

    /** The controller of the calling GL thread; it registers as that thread's controller. */
    public ThreadController() {
        this.thread = Thread.currentThread();
        this.looper = null;
        this.handler = null;
        Platform.setCurrentThreadController(this);
    }

    public ThreadController(Looper looper) {
        this.thread = looper.getThread();
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    public final Looper getLooper() {
        return looper;
    }

    public final boolean isGlThread() {
        // Only the looper-less controller counts as a GL thread's.
        return handler == null;
    }

    public final void assertGlThread() {
        // Passes only on the thread that built a looper-less controller; a looper controller
        // always fails.
        if (!isGlThread() || Thread.currentThread() != thread) {
            throw new IllegalStateException("Not the GL thread: " + Thread.currentThread());
        }
    }

    public void post(Function0<?> call) {
        // Calls posted after dispose are dropped silently.
        if (disposed) {
            return;
        }
        if (handler != null) {
            handler.post(call::invoke);
            return;
        }
        // post may come from any thread, so the queue is guarded by the same lock afterFrame
        // takes.
        synchronized (queue) {
            queue.add(call);
        }
    }

    /** Runs the calls posted before this frame ended; calls they post wait for the next frame. */
    public void afterFrame() {
        ArrayList<Function0<?>> calls;
        synchronized (queue) {
            // Running the copy outside the lock lets a call post again without blocking on the
            // queue.
            calls = new ArrayList<>(queue);
            queue.clear();
        }
        for (Function0<?> call : calls) {
            // A call that disposes the controller stops the rest of this batch.
            if (disposed) {
                return;
            }
            call.invoke();
        }
    }

    public void dispose() {
        disposed = true;
        synchronized (queue) {
            queue.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Unregisters only on the owning thread, and only while this is still the registered
        // controller. Disposing from another thread leaves that thread-local untouched.
        if (Thread.currentThread() == thread && Platform.getCurrentThreadController() == this) {
            Platform.setCurrentThreadController(null);
        }
    }

    public final boolean isDisposed() {
        return disposed;
    }
}
