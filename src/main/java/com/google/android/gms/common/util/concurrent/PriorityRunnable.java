/*
 * Wraps a Runnable so that running it first sets the calling thread's priority through
 * android.os.Process, then runs the wrapped task on that same thread.
 */
package com.google.android.gms.common.util.concurrent;

import android.os.Process;

/**
 * Runs the wrapped Runnable at the given thread priority.
 */
final class PriorityRunnable
  implements Runnable
{
  private final Runnable runnable;
  private final int priority;

  public PriorityRunnable(Runnable runnable, int priority)
  {
    this.runnable = runnable;
    this.priority = priority;
  }

  public final void run()
  {
    // The priority stays on the thread after run returns, so a pooled thread keeps it for whatever
    // task it runs next.
    Process.setThreadPriority(this.priority);
    this.runnable.run();
  }
}
