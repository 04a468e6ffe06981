/*
 * Builds threads through the platform's default thread factory. Each task is wrapped in a
 * PriorityRunnable that carries the stored priority value, and every thread is given the same
 * fixed name.
 */
package com.google.android.gms.common.util.concurrent;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory
  implements ThreadFactory
{
  private final ThreadFactory delegate = Executors.defaultThreadFactory();
  private final String name;
  private final int threadPriority;
  
  public NamedThreadFactory(String name)
  {
    // Uses priority 0 when the caller gives none.
    this(name, 0);
  }
  
  public NamedThreadFactory(String name, int priority)
  {
    this.name = Preconditions.checkNotNull(name, "Name must not be null");
    this.threadPriority = priority;
  }
  
  public Thread newThread(Runnable runnable)
  {
    Thread thread = this.delegate.newThread(new PriorityRunnable(runnable, this.threadPriority));
    // Renames the thread after the delegate creates it, so all threads from this factory share one
    // name.
    thread.setName(this.name);
    return thread;
  }
}
