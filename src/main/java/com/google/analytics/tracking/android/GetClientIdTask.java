package com.google.analytics.tracking.android;

/**
 * Passes the client id to a string callback.
 */
final class GetClientIdTask implements Runnable {

  private GAThread thread;
  private ClientIdCallback callback;

  /**
   * The callback runs synchronously on whichever thread executes this task.
   */
  GetClientIdTask(GAThread thread, ClientIdCallback callback) {
    this.thread = thread;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // Reads the client id when the task runs, not when it is created.
    callback.reportClientId(thread.clientId);
  }

}
