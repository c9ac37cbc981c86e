/*
 * The ConnectionService that Telecom binds for the test and self-managed phone accounts. Each
 * incoming or outgoing connection request gets a ConnectionImpl, listed by getConnections until it
 * is disconnected. The running instance is kept per class, so the static getters of this service
 * and of SelfManagedConnectionService each return their own.
 */
package com.google.snippet.telecom;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

/** ConnectionService that creates a {@link ConnectionImpl} for each call. */
public class ManagedConnectionService extends ConnectionService {
  /** Bounds the waits for the service to start and for its first connection. */
  private static final long WAIT_TIMEOUT_MS = 5000L;

  /** The running instance of each service class, from onCreate to onDestroy. */
  static final Map<Class<?>, ManagedConnectionService> runningServices =
      new ConcurrentHashMap<>();

  private final List<ConnectionImpl> connections = new CopyOnWriteArrayList<>();

  /** Returns the running service, or null when Telecom has not started it. */
  public static ManagedConnectionService getConnectionService() {
    return runningServices.get(ManagedConnectionService.class);
  }

  /** Waits a bounded time for the service to start; returns it, or null. */
  public static ManagedConnectionService waitForAndGetConnectionService() {
    try {
      WaitUtils.waitUntilTrue(
          () -> getConnectionService() != null, WAIT_TIMEOUT_MS, "ConnectionService not started");
    } catch (TimeoutException e) {
      return null;
    }
    return getConnectionService();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    runningServices.put(getClass(), this);
  }

  @Override
  public void onDestroy() {
    runningServices.remove(getClass(), this);
    super.onDestroy();
  }

  @Override
  public Connection onCreateIncomingConnection(
      PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
    return addConnection(request);
  }

  @Override
  public Connection onCreateOutgoingConnection(
      PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
    return addConnection(request);
  }

  private ConnectionImpl addConnection(ConnectionRequest request) {
    ConnectionImpl connection = new ConnectionImpl(this, request);
    connections.add(connection);
    return connection;
  }

  /** Drops a connection that has been disconnected. */
  void forgetConnection(ConnectionImpl connection) {
    connections.remove(connection);
  }

  /** Returns the connections that are not yet disconnected. */
  public List<ConnectionImpl> getConnections() {
    return new ArrayList<>(connections);
  }

  /** Waits a bounded time for a connection; returns the first one, or null. */
  public ConnectionImpl waitForAndGetConnection() {
    try {
      WaitUtils.waitUntilTrue(
          () -> !connections.isEmpty(), WAIT_TIMEOUT_MS, "No connection created");
    } catch (TimeoutException e) {
      return null;
    }
    return connections.get(0);
  }
}
