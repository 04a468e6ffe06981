/*
 * Serialises work onto one HandlerThread, through a Handler built on that thread's looper. All
 * three methods synchronise on the instance, so starting, stopping and posting never race over the
 * thread and handler fields.
 */
package org.bradarex.apprtc.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks one after another on its own looper thread. requestStart starts the thread,
 * requestStop lets the tasks already queued run and then ends it; it can be started again.
 */
public class LooperExecutor implements Executor {
    private static final String TAG = "LooperExecutor";
    private HandlerThread thread;
    private Handler handler;

    public synchronized void requestStart() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public synchronized void requestStop() {
        if (thread == null) {
            return;
        }
        // quitSafely ends the looper once the messages already due have run. Nulling the fields
        // makes later execute calls log a warning and drop their task.
        thread.quitSafely();
        thread = null;
        handler = null;
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (handler == null) {
            Log.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        handler.post(command);
    }
}
