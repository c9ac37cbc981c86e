/*
 * The ConnectionService component of the second self-managed test account. It behaves as
 * ManagedConnectionService does; only its running instance is its own.
 */
package com.google.snippet.telecom;

/** ConnectionService of the second self-managed phone account. */
public class SelfManagedConnectionService extends ManagedConnectionService {
  /** Returns the running service, or null when Telecom has not started it. */
  public static SelfManagedConnectionService getConnectionService() {
    return (SelfManagedConnectionService) runningServices.get(SelfManagedConnectionService.class);
  }
}
