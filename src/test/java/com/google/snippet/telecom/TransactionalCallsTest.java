package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static snippetrunner.SnippetRunner.callOffMainThread;
import static snippetrunner.SnippetRunner.runOffMainThread;

import android.media.AudioManager;
import android.telecom.Call;
import android.telecom.CallAttributes;
import android.telecom.CallEndpoint;
import android.telecom.CallException;
import android.telecom.TelecomManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import snippetrunner.TelecomStandIn;

@RunWith(RobolectricTestRunner.class)
public class TransactionalCallsTest {
  private final TelecomTransactionalSnippet snippet = new TelecomTransactionalSnippet();

  @After
  public void hangUp() throws Exception {
    // Shutdown runs on the RPC thread so that Telecom's replies on the main looper can be handled
    // while it waits.
    runOffMainThread(snippet::shutdown);
  }

  private String outgoing(String number) throws Exception {
    return callOffMainThread(() -> snippet.addTransactionalCall(number));
  }

  private String incoming(String number) throws Exception {
    return callOffMainThread(() -> snippet.addIncomingVoipCall(number));
  }

  @Test
  public void accountIsEnabledWhileRegistered() {
    assertFalse(snippet.isTransactionalTestAccountEnabled());
    snippet.registerTransactionalPhoneAccount();
    assertTrue(snippet.isTransactionalTestAccountEnabled());
    snippet.unregisterTransactionalPhoneAccount();
    assertFalse(snippet.isTransactionalTestAccountEnabled());
  }

  @Test
  public void callsGoActiveHoldingEachOtherAndHangUp() throws Exception {
    String out = outgoing("5550201");
    String in = incoming("5550202");
    assertEquals(Call.STATE_DIALING, snippet.getTransactionCallState(out));
    assertEquals(Call.STATE_RINGING, snippet.getTransactionCallState(in));
    assertEquals(2, snippet.getTransactionalCallCount());
    assertEquals(1, snippet.getNumberOfCallsInDirection(CallAttributes.DIRECTION_INCOMING));
    assertEquals(AudioManager.MODE_NORMAL, snippet.getAudioMode());
    assertFalse(snippet.isAudioPathActive());

    runOffMainThread(() -> snippet.setCallActive(out));
    assertEquals(Call.STATE_ACTIVE, snippet.getTransactionCallState(out));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, snippet.getAudioMode());
    assertTrue(snippet.isAudioPathActive());

    // Answering asks the active outgoing call's callback to go inactive first; it agrees, so that
    // call moves to holding.
    runOffMainThread(() -> snippet.answerTransactionalCall(in, CallAttributes.AUDIO_CALL));
    assertEquals(Call.STATE_ACTIVE, snippet.getTransactionCallState(in));
    assertEquals(Call.STATE_HOLDING, snippet.getTransactionCallState(out));

    runOffMainThread(() -> snippet.hangupTransactionalCall(in));
    assertEquals(Call.STATE_DISCONNECTED, snippet.getTransactionCallState(in));
    assertEquals(1, snippet.getTransactionalCallCount());
    // The remaining call is holding, and no call is active, so the mode drops back to normal.
    assertEquals(AudioManager.MODE_NORMAL, snippet.getAudioMode());

    runOffMainThread(snippet::shutdown);
    assertEquals(0, snippet.getTransactionalCallCount());
    assertFalse(
        RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class).isInCall());
  }

  @Test
  public void refusedRequestsLeaveTrackedStateAsItWas() throws Exception {
    String active = outgoing("5550203");
    String other = outgoing("5550204");
    runOffMainThread(() -> snippet.setCallActive(active));
    // From here the active call refuses onSetInactive, so making another call active fails with a
    // CallException and no state changes.
    snippet.setShouldAcceptRequests(active, false);
    assertThrows(CallException.class, () -> runOffMainThread(() -> snippet.setCallActive(other)));
    assertEquals(Call.STATE_DIALING, snippet.getTransactionCallState(other));
    assertEquals(Call.STATE_ACTIVE, snippet.getTransactionCallState(active));
    assertThrows(
        CallException.class,
        () -> runOffMainThread(() -> snippet.answerTransactionalCall(other, 1)));

    // An unknown id gives a plain Exception, not a CallException, and its state reads as
    // disconnected, with endpoint type -1.
    assertThrows(Exception.class, () -> snippet.setCallActive("unknown"));
    assertEquals(Call.STATE_DISCONNECTED, snippet.getTransactionCallState("unknown"));
    assertEquals(-1, snippet.getTransactionCallEndpointType("unknown"));
  }

  @Test
  public void audioSwitchesByTypeAndByName() throws Exception {
    String call = outgoing("5550205");
    // Endpoints reach the snippet only after addCall's callbacks run, so the test waits for that
    // event before it switches audio.
    callOffMainThread(
        () ->
            WaitUtils.waitForSnippetEvent(
                call, "AvailableEndpointsChanged", 1000, event -> true, "No endpoints"));
    runOffMainThread(
        () -> snippet.switchAudioToEndpointType(call, CallEndpoint.TYPE_SPEAKER, null));
    assertEquals(CallEndpoint.TYPE_SPEAKER, snippet.getTransactionCallEndpointType(call));
    // Out of range, Bluetooth stays listed, but a change to it is refused with CODE_ERROR_UNKNOWN,
    // and the speaker stays current.
    TelecomStandIn.setBluetoothReachable(false);
    CallException failed =
        assertThrows(
            CallException.class,
            () ->
                runOffMainThread(
                    () ->
                        snippet.switchAudioToEndpointType(
                            call, CallEndpoint.TYPE_BLUETOOTH, null)));
    assertEquals(CallException.CODE_ERROR_UNKNOWN, failed.getCode());
    assertEquals(CallEndpoint.TYPE_SPEAKER, snippet.getTransactionCallEndpointType(call));
    TelecomStandIn.setBluetoothReachable(true);
    runOffMainThread(
        () -> snippet.switchAudioToEndpointType(call, CallEndpoint.TYPE_BLUETOOTH, "Car kit"));
    assertEquals(CallEndpoint.TYPE_BLUETOOTH, snippet.getTransactionCallEndpointType(call));
    // No endpoint is named "Headset", so the switch fails before any request reaches Telecom.
    Exception notFound =
        assertThrows(
            Exception.class,
            () ->
                snippet.switchAudioToEndpointType(call, CallEndpoint.TYPE_BLUETOOTH, "Headset"));
    assertTrue(notFound.getMessage().startsWith("Endpoint not found"));
  }

  @Test
  public void callOnAccountWithoutTransactionsFails() throws Exception {
    snippet.registerTransactionalPhoneAccount();
    TelecomManager telecom =
        RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
    telecom.unregisterPhoneAccount(telecom.getAllPhoneAccountHandles().get(0));
    assertThrows(CallException.class, () -> outgoing("5550206"));
    assertEquals(0, snippet.getTransactionalCallCount());
  }
}
