/*
 * Runs TelecomManagerSnippet's self-managed call RPCs together with the PhoneAccountSnippet that
 * registers their account. It checks both the full call path and the error messages returned on
 * failure. setUp clears the running-service map so that a service left over from an earlier test
 * cannot make getConnectionService return non-null.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static snippetrunner.SnippetRunner.runOffMainThread;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import snippetrunner.SnippetRunner.VoidCall;

@RunWith(RobolectricTestRunner.class)
public class SelfManagedCallTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final TelecomManagerSnippet snippet = new TelecomManagerSnippet();
  private final PhoneAccountSnippet accounts = new PhoneAccountSnippet();

  @Before
  public void setUp() {
    ManagedConnectionService.runningServices.clear();
  }

  private String message(VoidCall call) {
    // Runs the call off the main thread and returns the message of the exception it is expected to
    // throw.
    return assertThrows(Exception.class, () -> runOffMainThread(call)).getMessage();
  }

  @Test
  public void incomingCallIsConfirmedHeldUnheldAndDisconnected() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // The create listener records each MediaPlayer's shadow so that the clip's state can be
    // checked after it starts and again after the call ends.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    shadowOf(context.getSystemService(TelecomManager.class))
        .setDefaultDialerPackage(context.getPackageName());
    shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
    runOffMainThread(accounts::registerSelfManagedAccount);

    // Answered by the listener when Telecom asks for the incoming-call UI.
    runOffMainThread(() -> snippet.addNewIncomingCall(false));
    runOffMainThread(snippet::confirmIncomingCall);
    // The clip has started, and ConnectionImpl starts it only when the request extras ask for it,
    // so the incoming request must have carried that extra.
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

    runOffMainThread(() -> snippet.telecomPlaceCall("5550101", false, 0, true));
    ConnectionImpl connection =
        ManagedConnectionService.getConnectionService().getConnections().get(0);
    // Placing a new call puts the self-managed call on hold, which is why confirming it next fails
    // with a message that it is not active.
    assertEquals(Connection.STATE_HOLDING, connection.getState());
    assertTrue(message(snippet::confirmIncomingCall).contains("not active"));
    // Unholding makes the call active again, so the following confirmation succeeds.
    runOffMainThread(snippet::unholdSelfManagedCall);
    runOffMainThread(snippet::confirmIncomingCall);

    runOffMainThread(snippet::disconnectSelfManagedCall);
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    // Disconnecting stops and releases the player, which leaves its shadow in the END state.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertTrue(message(snippet::confirmIncomingCall).contains("no ongoing call"));
    runOffMainThread(snippet::telecomEndAllCalls);
  }

  @Test
  public void failuresCleanUpAndSayWhy() throws Exception {
    // With no account registered, no service is running, and both RPCs fail with the same message.
    assertEquals("ConnectionService is not initialized", message(snippet::confirmIncomingCall));
    assertEquals(
        "ConnectionService is not initialized", message(() -> snippet.addNewIncomingCall(true)));

    runOffMainThread(accounts::registerSelfManagedAccount);
    runOffMainThread(() -> snippet.addNewIncomingCall(true));
    runOffMainThread(() -> snippet.addNewIncomingCall(true));
    // After two addNewIncomingCall(true) requests, confirming still finds no ongoing call.
    assertTrue(message(snippet::confirmIncomingCall).contains("no ongoing call"));

    // Cleanup empties the running service's connection list and unregisters the self-managed
    // account, but getConnectionService must still return non-null afterwards.
    runOffMainThread(PhoneAccountUtils::cleanupConnectionServices);
    assertTrue(ManagedConnectionService.getConnectionService().getConnections().isEmpty());
    assertEquals(
        null,
        context
            .getSystemService(TelecomManager.class)
            .getPhoneAccount(PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE));
    // With the account unregistered, a new incoming request now fails with a message that says no
    // connection could be obtained.
    assertEquals("Could not get connection", message(() -> snippet.addNewIncomingCall(true)));
  }
}
