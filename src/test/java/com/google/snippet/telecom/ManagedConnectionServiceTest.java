/*
 * Drives ManagedConnectionService and ConnectionImpl directly, calling the Telecom callbacks by
 * hand. One test follows a single connection from the incoming request through answer, hold,
 * unhold and disconnect, checking its state and its listing in the service at each step. The other
 * test checks that the bounded audio-state wait ends false with no report and true once an
 * endpoint change arrives.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallEndpoint;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.VideoProfile;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagedConnectionServiceTest {
  @Test
  public void connectionLivesFromRequestToDisconnect() {
    ManagedConnectionService service =
        Robolectric.setupService(ManagedConnectionService.class);
    // setupService runs onCreate, which registers the instance in runningServices, so the wait
    // finds it at once.
    assertSame(service, ManagedConnectionService.waitForAndGetConnectionService());
    Uri address = Uri.parse("tel:5551234");
    ConnectionImpl connection =
        (ConnectionImpl)
            service.onCreateIncomingConnection(
                PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE,
                new ConnectionRequest(
                    PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE,
                    address,
                    new Bundle()));
    // The connection created by the request is the first one the service lists.
    assertSame(connection, service.waitForAndGetConnection());
    assertEquals(address, connection.getAddress());

    List<ConnectionImpl> held = new ArrayList<>();
    connection.addListener(
        new ConnectionImpl.Listener() {
          @Override
          void onHold(ConnectionImpl c) {
            held.add(c);
          }
        });
    connection.onAnswer(VideoProfile.STATE_AUDIO_ONLY);
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    connection.onHold();
    assertEquals(Connection.STATE_HOLDING, connection.getState());
    // The listener is called exactly once and is passed the connection itself, after setOnHold has
    // moved it to HOLDING.
    assertEquals(List.of(connection), held);
    connection.onUnhold();
    assertEquals(Connection.STATE_ACTIVE, connection.getState());

    // onDisconnect also asks the service to forget the connection, so the service lists nothing
    // afterwards.
    connection.onDisconnect();
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    assertTrue(service.getConnections().isEmpty());
  }

  @Test
  public void audioStateWaitEndsOnReportOrTimesOut() {
    ManagedConnectionService service =
        Robolectric.setupService(ManagedConnectionService.class);
    // A null account handle and null extras are accepted, and with no extras playAudio is false,
    // so no clip starts.
    ConnectionImpl connection =
        (ConnectionImpl)
            service.onCreateOutgoingConnection(
                null, new ConnectionRequest(null, Uri.parse("tel:5551234"), null));
    // Nothing has been reported yet, so this waits the full AUDIO_STATE_TIMEOUT_MS of 5000 ms and
    // returns false.
    assertFalse(connection.waitForAudioStateChanged());
    connection.onCallEndpointChanged(
        new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, new android.os.ParcelUuid(
            java.util.UUID.randomUUID())));
    // The endpoint report has already set the flag, so the second wait returns true without timing
    // out.
    assertTrue(connection.waitForAudioStateChanged());
  }
}
