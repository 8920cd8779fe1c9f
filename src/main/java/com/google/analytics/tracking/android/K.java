package com.google.analytics.tracking.android;

import org.apache.http.client.HttpClient;

/**
 * Provides an HttpClient.
 */
interface K {
  /**
   * Returns the client used for sending requests.
   */
  HttpClient cC();
}
