package com.google.analytics.tracking.android;

/**
 * Runnable that triggers the dispatch of hits.
 */
final class DispatchTask implements Runnable {

  private GAThread thread;

  /**
   * The thread's serviceProxy is read when run executes, not at construction.
   */
  DispatchTask(GAThread thread) {
    this.thread = thread;
  }

  @Override
  public final void run() {
    // Dispatch is delegated to the thread's service proxy.
    thread.serviceProxy.dispatch();
  }
}
