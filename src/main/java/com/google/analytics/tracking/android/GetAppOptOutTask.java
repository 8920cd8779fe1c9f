package com.google.analytics.tracking.android;

/**
 * Passes the thread's app opt-out flag to a callback.
 */
final class GetAppOptOutTask implements Runnable {

  private GAThread thread;
  private AppOptOutCallback callback;

  /**
   * The callback runs synchronously on whichever thread executes this task.
   */
  GetAppOptOutTask(GAThread thread, AppOptOutCallback callback) {
    this.thread = thread;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // Reads the flag when the task runs, not when it is created.
    callback.reportAppOptOut(thread.appOptOut);
  }
}
