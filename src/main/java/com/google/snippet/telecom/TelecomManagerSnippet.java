/*
 * Exposes Mobly snippet RPCs that drive Android calls through TelecomManager along two paths.
 * Managed calls are placed, answered, ended and classified through the Call objects that
 * InCallServiceImpl tracks, which mostly requires this package to be the default dialer. Each such
 * action is followed by a wait on a snippet event or a polled condition, so the RPC returns only
 * after the state changed or throws TimeoutException. Self-managed calls use a test self-managed
 * phone account, and ManagedConnectionService supplies the single ConnectionImpl that later RPCs
 * act on. Audio routing selects call endpoints on API 34 and up and legacy audio routes below
 * that.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.telecom.Call;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.event.SnippetEvent;
import com.google.android.mobly.snippet.rpc.Rpc;
import com.google.android.mobly.snippet.rpc.RpcDefault;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/** MBS Snippet for calling into android.telecom.TelecomManager APIs. */
public class TelecomManagerSnippet implements Snippet {
  private static final String TAG = "TelecomManagerSnippet";
  /**
   * Bounds waitForAudioState, which listens for audio state events for up to 15 seconds.
   */
  private static final Duration AUDIO_STATE_TIMEOUT = Duration.ofSeconds(15);
  /**
   * Used by both end-call RPCs as the polling limit for the call to disappear from
   * InCallServiceImpl.
   */
  private static final Duration END_CALL_TIMEOUT = Duration.ofSeconds(5);
  /**
   * Bounds the wait in telecomAcceptRingingCall for the answered call to report the active state.
   */
  private static final Duration INCOMING_CALL_TIMEOUT = Duration.ofSeconds(15);
  /**
   * Bounds the wait in telecomPlaceCall for the new call to reach dialing or active.
   */
  private static final Duration OUTGOING_CALL_TIMEOUT = Duration.ofSeconds(5);
  /**
   * Caller address attached to every self-managed incoming call that addNewIncomingCall creates.
   */
  private static final Uri TEST_DIAL_NUMBER =
      Uri.fromParts(PhoneAccount.SCHEME_TEL, "5551212", null);
  /**
   * Reassigned by each self-managed RPC to the one connection that getOngoingConnection finds, so
   * it always reflects the latest lookup rather than a value kept between calls.
   */
  private ConnectionImpl selfManagedConnection;
  /**
   * Attached in addNewIncomingCall; whenever the connection reports that the incoming call UI
   * should show, this listener answers it as audio only, so the call can become active even when
   * setActive is false.
   */
  private ConnectionImpl.Listener connectionListener =
      new ConnectionImpl.Listener() {
        @Override
        void onShowIncomingCallUi(ConnectionImpl connection) {
          super.onShowIncomingCallUi(connection);
          // Answering here runs on the connection's callback path, not the RPC thread.
          connection.onAnswer(VideoProfile.STATE_AUDIO_ONLY);
        }

        @Override
        void onHold(ConnectionImpl connection) {
          // Only passes through to the default behavior and adds nothing of its own.
          super.onHold(connection);
        }
      };

  /**
   * The instrumentation context; its package name is what throwIfNotDefaultDialer compares with
   * the default dialer package.
   */
  private final Context context;
  private final TelecomManager telecomManager;
  /**
   * Main-thread executor that runs the endpoint-change outcome callback.
   */
  private final Executor executor;

  /**
   * Represents MBS exception thrown by {@link com.google.snippet.telecom.TelecomManagerSnippet}.
   */
  private static class TelecomManagerSnippetException extends Exception {
    TelecomManagerSnippetException(String msg) {
      super(msg);
    }
  }

  /**
   * The int values are what telecomGetCallType returns over RPC, so test scripts depend on them
   * staying fixed.
   */
  private enum CallType {
    CALL_TYPE_UNKNOWN(0),
    CALL_TYPE_LEGACY(1),
    CALL_TYPE_VILTE(2),
    CALL_TYPE_VOLTE(3),
    CALL_TYPE_VOWIFI(4);

    private final int value;

    CallType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public TelecomManagerSnippet() {
    // Resolved once per snippet instance; every RPC shares this context and the TelecomManager
    // derived from it.
    context = InstrumentationRegistry.getInstrumentation().getContext();
    telecomManager = context.getSystemService(TelecomManager.class);
    executor = context.getMainExecutor();
  }

  /**
   * Gets the {@link android.telecom.Call.State} of the call from the provided address.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   *
   * @param callId the generated unique ID of the call.
   * @return the integer constant of the {@link android.telecom.Call.State} state.
   */
  @Rpc(description = "Gets the state of the call from the provided address.")
  public int telecomGetCallState(String callId) throws TelecomManagerSnippetException {
    throwIfNotDefaultDialer();
    Call call = InCallServiceImpl.getCallById(callId);
    // An unknown ID is reported as disconnected rather than as an error, so polling after a call
    // has ended returns a normal state.
    if (call == null) {
      return Call.STATE_DISCONNECTED;
    }
    return call.getDetails().getState();
  }

  /**
   * Accepts the incoming call from the provided address.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   *
   * @param callId the generated unique ID of the call.
   * @param videoStateInt type video state of the call, where the integer value matches the {@link
   *     android.telecom.VideoProfile.VideoState}. Defaults to audio only if not provided.
   */
  @Rpc(description = "Accepts the incoming call from the provided address.")
  public void telecomAcceptRingingCall(String callId, @RpcDefault("0") Integer videoStateInt)
      throws TelecomManagerSnippetException, TimeoutException {
    throwIfNotDefaultDialer();
    Call call = InCallServiceImpl.getCallById(callId);
    if (call == null) {
      throw new TelecomManagerSnippetException("No incoming call found for ID: " + callId);
    }
    // The video state int is passed straight to answer; the default 0 means audio only.
    call.answer(videoStateInt);
    // Wait for the state to change after accepting the call.
    WaitUtils.waitForSnippetEvent(
        InCallServiceImpl.CALLBACK_ID,
        InCallServiceImpl.CALL_STATE_CALLBACK_KEY,
        INCOMING_CALL_TIMEOUT.toMillis(),
        snippetEvent ->
            snippetEvent.getData().getInt("state") == Call.STATE_ACTIVE
                && callId.equals(snippetEvent.getData().getString("callId")),
        "Timed out waiting for incoming call to be connected.");
  }

  /**
   * Places a new outgoing call to the provided address.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   *
   * @param phoneNumber the phone number to place the call to.
   * @param startWithSpeakerphone specifies whether the call should be started with the speaker
   *     phone enabled or disabled.
   * @param startWithVideoState specifies the video state for the call when it's started.
   * @param shouldDefaultDialerSet specifies whether the snippet is the default dialer.
   * @return the unique ID of the call.
   */
  @Rpc(description = "Places a new outgoing call to the provided address.")
  public String telecomPlaceCall(
      String phoneNumber,
      @RpcDefault("false") Boolean startWithSpeakerphone,
      @RpcDefault("0") Integer startWithVideoState,
      @RpcDefault("true") Boolean shouldDefaultDialerSet)
      throws TelecomManagerSnippetException, TimeoutException {
    // With shouldDefaultDialerSet false, the dialer check and the event wait are both skipped, and
    // the RPC returns null right after placeCall is issued.
    if (shouldDefaultDialerSet) {
      throwIfNotDefaultDialer();
    }
    Uri address = Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneNumber, null);
    Bundle extras = new Bundle();
    // These extras ask Telecom to start the call with the requested speakerphone and video
    // settings.
    extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, startWithSpeakerphone);
    extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, startWithVideoState);
    telecomManager.placeCall(address, extras);
    // The predicate matches on phone number because the call ID is not known yet, and it accepts
    // either dialing or active because a fast connection can skip straight past dialing.
    if (shouldDefaultDialerSet) {
      // Checking states and ensure connections.
      SnippetEvent event =
          WaitUtils.waitForSnippetEvent(
              InCallServiceImpl.CALLBACK_ID,
              InCallServiceImpl.CALL_STATE_CALLBACK_KEY,
              OUTGOING_CALL_TIMEOUT.toMillis(),
              snippetEvent ->
                  // Compared using formatted phone numbers to be compatible with different formats.
                  InCallServiceImpl.arePhoneNumbersEqual(
                          snippetEvent.getData().getString("phoneNumber"), phoneNumber)
                      && (snippetEvent.getData().getInt("state") == Call.STATE_DIALING
                          || snippetEvent.getData().getInt("state") == Call.STATE_ACTIVE),
              "Timed out waiting for outgoing call to be connected.");
      // The ID comes from the matching event, so it is the same ID that the other RPCs look up in
      // InCallServiceImpl.
      return event.getData().getString("callId");
    } else {
      return null;
    }
  }

  /**
   * Ends the ongoing call from the provided address.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   *
   * @param callId the generated unique ID of the call.
   */
  @Rpc(description = "Ends the ongoing call from the provided address.")
  public void telecomEndCall(String callId) throws TelecomManagerSnippetException, TimeoutException {
    throwIfNotDefaultDialer();
    Call call = InCallServiceImpl.getCallById(callId);
    if (call == null) {
      throw new TelecomManagerSnippetException("No active call found for ID: " + callId);
    }
    // disconnect only asks for the call to end; the poll below is what makes this RPC finish after
    // the call has actually been removed.
    call.disconnect();
    // Wait for the call to be null, which means the call has been ended.
    WaitUtils.waitUntilTrue(
        () -> InCallServiceImpl.getCallById(callId) == null,
        END_CALL_TIMEOUT.toMillis(),
        "Timed out waiting for ongoing call to be disconnected.");
  }

  /**
   * Ends all ongoing calls.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   */
  @Rpc(description = "Ends all ongoing calls.")
  public void telecomEndAllCalls() throws TelecomManagerSnippetException, TimeoutException {
    throwIfNotDefaultDialer();
    // With no active calls the loop does nothing and the wait below succeeds on its first check.
    for (Call call : InCallServiceImpl.getActiveCalls()) {
      call.disconnect();
    }
    // Wait for the active call list to be empty, which means all calls have been ended.
    WaitUtils.waitUntilTrue(
        () -> InCallServiceImpl.getActiveCalls().isEmpty(),
        END_CALL_TIMEOUT.toMillis(),
        "Timed out waiting for all ongoing calls to be disconnected.");
  }

  /**
   * Returns the type of the call from the provided address.
   *
   * <p><strong>Note:</strong> requires MBS snippet to be the default dialer.
   *
   * @param callId the generated unique ID of the call.
   * @return the type of the call, where the integer value matches the {@link
   *     TelecomManagerSnippet.CallType}.
   */
  @Rpc(description = "Returns the type of the call with the provided address.")
  public int telecomGetCallType(String callId) throws TelecomManagerSnippetException {
    throwIfNotDefaultDialer();
    Call call = InCallServiceImpl.getCallById(callId);
    if (call == null) {
      return CallType.CALL_TYPE_UNKNOWN.getValue();
    }
    Call.Details callDetails = call.getDetails();
    if (callDetails == null) {
      return CallType.CALL_TYPE_UNKNOWN.getValue();
    }
    // Order matters: a Wi-Fi call that also carries video returns VOWIFI, a non-Wi-Fi video call
    // returns VILTE, and only a call that is neither is tested for VOLTE; everything else falls
    // back to LEGACY.
    if (isVowifiCall(callDetails)) {
      return CallType.CALL_TYPE_VOWIFI.getValue();
    }
    if (isVilteCall(callDetails)) {
      return CallType.CALL_TYPE_VILTE.getValue();
    }
    if (isVolteCall(callDetails)) {
      return CallType.CALL_TYPE_VOLTE.getValue();
    }
    return CallType.CALL_TYPE_LEGACY.getValue();
  }

  /**
   * Places a self-managed call.
   *
   * @param setActive specifies whether to set the call as active.
   */
  @Rpc(description = "Places a self-managed call.")
  public void addNewIncomingCall(@RpcDefault("true") Boolean setActive)
      throws TelecomManagerSnippetException {
    // Unlike the managed RPCs, this path has no default dialer check; the incoming call is raised
    // on the test self-managed phone account.
    Bundle extras = new Bundle();
    extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, TEST_DIAL_NUMBER);
    extras.putBoolean(ConnectionImpl.EXTRA_PLAY_CS_AUDIO, true);
    telecomManager.addNewIncomingCall(
        PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE, extras);
    // Each failure path tears down the connection services before throwing, so a half-created
    // incoming call is not left behind for the next RPC.
    ManagedConnectionService connectionService =
        ManagedConnectionService.waitForAndGetConnectionService();
    if (connectionService == null) {
      PhoneAccountUtils.cleanupConnectionServices();
      throw new TelecomManagerSnippetException("ConnectionService is not initialized");
    }
    ConnectionImpl connection = connectionService.waitForAndGetConnection();
    if (connection == null) {
      PhoneAccountUtils.cleanupConnectionServices();
      throw new TelecomManagerSnippetException("Could not get connection");
    }
    // The listener is attached before waiting on the audio state, so a request to show the
    // incoming call UI during that wait is already answered by the listener.
    connection.addListener(connectionListener);
    connection.waitForAudioStateChanged();
    if (setActive) {
      // Answers as audio only after the audio state change; this may follow an answer already made
      // by the listener.
      connection.onAnswer(VideoProfile.STATE_AUDIO_ONLY);
    }
  }

  /**
   * Sets the audio state.
   *
   * <p><strong>Note:</strong> requires to be the default dialer.
   *
   * @param audioRoute the new audio route to use.
   * @param newEndpointType the new call endpoint type to use.
   */
  @Rpc(description = "Sets the audio state.")
  public void telecomSetAudioState(int audioRoute, int newEndpointType)
      throws TelecomManagerSnippetException {
    // On API 34 and up only newEndpointType is used and audioRoute is ignored; below 34 the
    // reverse holds, which is why callers pass both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      requestCallEndpointChange(newEndpointType);
    } else {
      setAudioRoute(audioRoute);
    }
  }

  /**
   * This method is used to wait and verify if the audio state of the call is expected.
   *
   * @param expectedAudioRoute The expected audio route to be used for the call.
   * @param expectedEndpointType The expected endpoint type to be used for the call (for API level
   *     >= 34).
   * @throws Exception If there is an exception while waiting or verifying the audio state
   */
  @Rpc(description = "Wait and Verify if the audio state is expected.")
  public void waitForAudioState(int expectedAudioRoute, int expectedEndpointType) throws Exception {
    // Checking audio states and ensure connections
    WaitUtils.waitForSnippetEvent(
        InCallServiceImpl.CALLBACK_ID,
        InCallServiceImpl.AUDIO_STATE_CALLBACK_KEY,
        AUDIO_STATE_TIMEOUT.toMillis(),
        snippetEvent -> {
          // Mirrors the API split in telecomSetAudioState, so each event is compared with
          // whichever of the two expected values the device's API level uses.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return snippetEvent.getData().getInt("audioState") == expectedAudioRoute;
          }
          return snippetEvent.getData().getInt("endpointType") == expectedEndpointType;
        },
        "Timed out waiting for audio state event.");
  }

  @Override
  public void shutdown() {
    // No action needed.
  }

  /**
   * Requires the default dialer even though the route change silently does nothing when no in-call
   * service exists.
   */
  private void setAudioRoute(int newAudioRoute) throws TelecomManagerSnippetException {
    throwIfNotDefaultDialer();
    // The in-call service is absent when there is no ongoing call.
    InCallServiceImpl inCallService = InCallServiceImpl.getInstance();
    if (inCallService != null) {
      inCallService.setAudioRoute(newAudioRoute);
    }
  }

  /**
   * To find the call ID using phone number.
   *
   * @param phoneNumber the Phone number for a call.
   * @return the unique ID of the call.
   */
  @Rpc(description = "Finds a call ID by phone number.")
  public String getCallIdByPhoneNumber(String phoneNumber) {
    // Has no default dialer check; the lookup result is returned exactly as InCallServiceImpl
    // gives it.
    return InCallServiceImpl.getCallIdByNumber(phoneNumber);
  }

  /**
   * Returns without any request when there is no in-call service or no available endpoint of the
   * wanted type, so success shows only through a later waitForAudioState.
   */
  private void requestCallEndpointChange(int newEndpointType)
      throws TelecomManagerSnippetException {
    throwIfNotDefaultDialer();
    InCallServiceImpl inCallService = InCallServiceImpl.getInstance();
    if (inCallService == null) {
      return;
    }
    // Both outcomes are ignored; an endpoint change that fails raises nothing to the RPC caller.
    OutcomeReceiver<Void, CallEndpointException> callbackReceiver =
        new OutcomeReceiver<Void, CallEndpointException>() {
          @Override
          public void onResult(Void result) {
            // No action needed.
          }

          @Override
          public void onError(CallEndpointException error) {
            // No action needed.
          }
        };
    List<CallEndpoint> availableEndpoints = inCallService.getAvailableEndpoints();
    CallEndpoint endpoint = null;
    // The first available endpoint whose type matches is used; if several match, the later ones
    // are never tried.
    for (CallEndpoint candidateEndpoint : availableEndpoints) {
      if (candidateEndpoint.getEndpointType() == newEndpointType) {
        endpoint = candidateEndpoint;
        break;
      }
    }
    if (endpoint != null) {
      inCallService.requestCallEndpointChange(endpoint, executor, callbackReceiver);
    }
  }

  /**
   * Confirms the incoming call.
   *
   * @throws TelecomManagerSnippetException if no ongoing call exists or it is not active.
   */
  @Rpc(description = "Confirms the incoming call.")
  public void confirmIncomingCall() throws TelecomManagerSnippetException {
    // Fails unless exactly one self-managed connection exists, then checks that it is active.
    selfManagedConnection = getOngoingConnection();

    if (selfManagedConnection.getState() != Call.STATE_ACTIVE) {
      throw new TelecomManagerSnippetException(
          "confirmIncomingCall: fail - ongoing call is not active");
    }
  }

  /**
   * Unholds the self-managed call.
   *
   * @throws TelecomManagerSnippetException if no ongoing call exists.
   */
  @Rpc(description = "Unholds the self-managed call.")
  public void unholdSelfManagedCall() throws TelecomManagerSnippetException {
    selfManagedConnection = getOngoingConnection();
    // Acts on the single ongoing connection found just above; no state check is made before
    // unholding.
    selfManagedConnection.onUnhold();
  }

  /**
   * Disconnects the self-managed call.
   *
   * @throws TelecomManagerSnippetException if no ongoing call exists.
   */
  @Rpc(description = "Disconnects the self-managed call.")
  public void disconnectSelfManagedCall() throws TelecomManagerSnippetException {
    selfManagedConnection = getOngoingConnection();
    // Disconnects the single ongoing connection found just above, whatever its current state.
    selfManagedConnection.onDisconnect();
  }

  /**
   * Gets the current ongoing self-managed call.
   *
   * @return the current ongoing self-managed call.
   * @throws TelecomManagerSnippetException if no ongoing call exists.
   */
  private ConnectionImpl getOngoingConnection() throws TelecomManagerSnippetException {
    // Called from confirmIncomingCall, unholdSelfManagedCall and disconnectSelfManagedCall, so all
    // three raise this error text when no connection service exists.
    if (ManagedConnectionService.getConnectionService() == null) {
      throw new TelecomManagerSnippetException("ConnectionService is not initialized");
    }
    List<ConnectionImpl> ongoingConnections =
        ManagedConnectionService.getConnectionService().getConnections();
    // Zero connections and more than one connection both fail, because the self-managed RPCs take
    // no ID and can only act on a single call.
    if (ongoingConnections == null || ongoingConnections.size() != 1) {
      throw new TelecomManagerSnippetException("confirmIncomingCall: fail - no ongoing call found");
    }
    return ongoingConnections.get(0);
  }

  private void throwIfNotDefaultDialer() throws TelecomManagerSnippetException {
    // Compares the system's default dialer package with this snippet's context package; any other
    // default dialer makes the managed-call RPCs throw.
    if (!telecomManager.getDefaultDialerPackage().equals(context.getPackageName())) {
      throw new TelecomManagerSnippetException(
          "Telecom snippet is not the default dialer. Please set it as the default dialer before"
              + " calling this RPC.");
    }
  }

  /** Returns true if the call is a VoWifi call. */
  private boolean isVowifiCall(Call.Details callDetails) {
    // The mask test is true only when the Wi-Fi property bit is set, whatever other properties the
    // call has.
    return (callDetails.getCallProperties() & Call.Details.PROPERTY_WIFI)
        == Call.Details.PROPERTY_WIFI;
  }

  /** Returns true if the call is a VILTE call. */
  private boolean isVilteCall(Call.Details callDetails) {
    // Any video state other than audio only counts, including transmit-only or receive-only video.
    return !VideoProfile.isAudioOnly(callDetails.getVideoState());
  }

  /**
   * Returns true if the call is a VoLTE call. VoLTE call has IMS buttons in the call details. But
   * IMS buttons can be shown on a call supported by VoWifi and VILTE. Therefore, it must also check
   * the call is not VoWifi and VILTE.
   */
  private boolean isVolteCall(Call.Details callDetails) {
    // Either of the two capability bits is enough; the result is then excluded for Wi-Fi and video
    // calls so that their earlier checks take precedence.
    int callCapabilities = callDetails.getCallCapabilities();
    boolean isImsButtonsAvailable =
        (callCapabilities & Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_TX)
                == Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_TX
            || (callCapabilities & Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_RX)
                == Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_RX;

    return isImsButtonsAvailable
        && !(isVowifiCall(callDetails) || isVilteCall(callDetails));
  }
}
