/*
 * Registers a phone account that supports transactional calls and adds outgoing or incoming calls
 * through TelecomManager.addCall. It then drives those calls with CallControl requests and reports
 * their tracked state over RPC. Each added call is stored in the static mCalls map under its
 * CallControl call id. The CallControlCallback and CallEventCallback built for that call find the
 * record through a shared id reference, then update its state or endpoints or remove it. Control
 * RPCs block on a latch until the platform's OutcomeReceiver answers, and only then change local
 * state. A call must be added before any per-call RPC, and shutdown hangs up every tracked call,
 * clears the maps, unregisters the account and shuts down its own threads.
 */
package com.google.snippet.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.telecom.Call;
import android.telecom.CallAttributes;
import android.telecom.CallControl;
import android.telecom.CallControlCallback;
import android.telecom.CallEndpoint;
import android.telecom.CallEventCallback;
import android.telecom.CallException;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.event.EventCache;
import com.google.android.mobly.snippet.event.SnippetEvent;
import com.google.android.mobly.snippet.rpc.Rpc;
import com.google.android.mobly.snippet.rpc.RpcOptional;
import com.google.android.mobly.snippet.util.Log;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * TelecomTransactionalSnippet simulates third-party VoIP applications using the Transactional
 * APIs in TelecomManager. Handles PhoneAccount registration, call lifecycles (adding,
 * updating state, disconnecting), and listens to CallControlCallback and CallEventCallback.
 */
@SuppressWarnings("AndroidJdkLibsChecker")
public class TelecomTransactionalSnippet implements Snippet {

  private static final String ACCOUNT_LABEL = "Transactional Account";
  private static final String ACCOUNT_ID = "mobly_transactional_account";
  private static final String DEFAULT_SCHEME = "Mobly";
  private static final String CALL_DISPLAY_NAME = "Test Call";

  // Action strings to route generic callControlAction
  private static final String SET_ACTIVE = "SET_ACTIVE";
  private static final String SET_INACTIVE = "SET_INACTIVE";
  private static final String ANSWER = "ANSWER";
  private static final String DISCONNECT = "DISCONNECT";
  /**
   * Posted to EventCache with the call id as the callback id, so a client waits on the pair of
   * call id and this name.
   */
  private static final String EVENT_AVAILABLE_ENDPOINTS_CHANGED = "AvailableEndpointsChanged";

  /**
   * Static, so all snippet instances share it, and concurrent because Telecom callbacks write it
   * on the executor thread while RPCs read it on another thread. Entries are added in addCall's
   * onResult and removed by handleCallDisconnected or cleanup.
   */
  private static final ConcurrentHashMap<String, TelecomCtsVoipCall> mCalls =
      new ConcurrentHashMap<>();
  /**
   * Kept alongside mCalls: an entry is put when a call is added and removed in
   * handleCallDisconnected or cleanup.
   */
  private static final ConcurrentHashMap<CallControl, String> mControlToIdMap =
      new ConcurrentHashMap<>();

  private final Context context;
  private final Executor executor;
  private final TelecomManager telecomManager;
  /**
   * Built lazily by getPhoneAccountHandle and set back to null on unregister; the add-call RPCs
   * read this field directly after making sure it is set.
   */
  private PhoneAccountHandle handle;
  /**
   * Attempt limit and pause between attempts for switchAudioToEndpointType when the endpoint
   * change fails with CODE_ERROR_UNKNOWN.
   */
  private static final int MAX_RETRY_COUNT = 3;
  private static final int RETRY_SLEEP_DURATION_MS = 1000;
  /**
   * Used only to time the pause between endpoint-change retries.
   */
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /** The executor that the default constructor built, shut down with the snippet; else null. */
  private ExecutorService ownExecutor;

  /**
   * Per-call record: direction is fixed at creation, callState mirrors a Call.STATE_* value, the
   * endpoint fields mirror CallEventCallback reports, and shouldAcceptRequests is the answer the
   * control callbacks give Telecom.
   */
  private static class TelecomCtsVoipCall {
    public final CallControl control;
    public final int direction;
    public int callState;
    public CallEndpoint currentEndpoint;
    public List<CallEndpoint> availableEndpoints = new ArrayList<>();
    /**
     * Starts true, so platform requests are accepted until setShouldAcceptRequests turns this off.
     */
    public boolean shouldAcceptRequests = true;

    public TelecomCtsVoipCall(CallControl control, int direction, int initialState) {
      this.control = control;
      this.direction = direction;
      this.callState = initialState;
    }
  }

  /**
   * Uses the target context and its own single-thread executor, so all Telecom callbacks for this
   * instance run one at a time in order.
   */
  public TelecomTransactionalSnippet() {
    context = InstrumentationRegistry.getInstrumentation().getTargetContext();
    executor = ownExecutor = Executors.newSingleThreadExecutor();
    telecomManager = context.getSystemService(TelecomManager.class);
  }

  /**
   * Lets the caller supply the context, manager and executor in place of the instrumentation ones.
   */
  public TelecomTransactionalSnippet(
      Context context, TelecomManager telecomManager, Executor executor) {
    this.context = context;
    this.telecomManager = telecomManager;
    this.executor = executor;
  }

  /**
   * The handle pairs this class's component with the fixed ACCOUNT_ID and is reused until
   * unregistration, so registration, lookup and calls all use the same account.
   */
  private PhoneAccountHandle getPhoneAccountHandle() {
    if (handle == null) {
      handle =
          new PhoneAccountHandle(
              new ComponentName(context, TelecomTransactionalSnippet.class), ACCOUNT_ID);
    }
    return handle;
  }

  /**
   * Marks the record disconnected, then drops it from both maps. A null id returns at once, and an
   * id already removed finds no record, so repeated calls for one id change nothing.
   */
  private void handleCallDisconnected(String callId) {
    if (callId == null) {
      return;
    }
    TelecomCtsVoipCall call = mCalls.get(callId);
    if (call != null) {
      Log.i("handleCallDisconnected: Cleaning up " + callId);
      call.callState = Call.STATE_DISCONNECTED;
      mControlToIdMap.remove(call.control);
      mCalls.remove(callId);
    }
  }

  /**
   * Advertises transactional operations, which isTransactionalTestAccountEnabled requires, plus
   * video calling.
   */
  private PhoneAccount getPhoneAccount() {
    PhoneAccountHandle accountHandle = getPhoneAccountHandle();

    return new PhoneAccount.Builder(accountHandle, ACCOUNT_LABEL)
        .setCapabilities(
            PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS
                | PhoneAccount.CAPABILITY_VIDEO_CALLING)
        .build();
  }

  @Rpc(description = "Register a transactional PhoneAccount")
  public String registerTransactionalPhoneAccount() {
    PhoneAccount account = getPhoneAccount();
    telecomManager.registerPhoneAccount(account);
    // Always returns ACCOUNT_ID.
    return getPhoneAccountHandle().getId();
  }

  @Rpc(description = "Unregister the transactional PhoneAccount")
  public void unregisterTransactionalPhoneAccount() {
    // Unregisters only if this instance built a handle, but clears the tracked calls either way.
    if (handle != null) {
      telecomManager.unregisterPhoneAccount(handle);
      handle = null;
    }
    cleanup();
  }

  private void cleanup() {
    mCalls.clear();
    mControlToIdMap.clear();
  }

  @Rpc(description = "Returns true if the transactional phone account is enabled.")
  public boolean isTransactionalTestAccountEnabled() {
    PhoneAccountHandle accountHandle = getPhoneAccountHandle();
    if (accountHandle == null) {
      return false;
    }
    // Returns false when Telecom has no such account, the account is disabled, or it lacks the
    // transactional capability.
    PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
    return account != null
        && account.isEnabled()
        && account.hasCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS);
  }

  @Rpc(description = "Adds a new outgoing transactional call")
  public String addTransactionalCall(String phoneNumber) throws Exception {
    // Registering on demand ensures handle is set before the builder below uses it.
    if (handle == null) {
      registerTransactionalPhoneAccount();
    }

    // The number becomes the scheme-specific part of a URI under the Mobly scheme, with no
    // fragment.
    Uri address = Uri.fromParts(DEFAULT_SCHEME, phoneNumber, null);
    CallAttributes attributes =
        new CallAttributes.Builder(handle, CallAttributes.DIRECTION_OUTGOING, CALL_DISPLAY_NAME, address)
            .setCallCapabilities(CallAttributes.SUPPORTS_SET_INACTIVE)
            .build();

    return internalAddCall(attributes);
  }

  @Rpc(description = "Adds a new incoming transactional call")
  public String addIncomingVoipCall(String phoneNumber) throws Exception {
    if (handle == null) {
      registerTransactionalPhoneAccount();
    }

    Uri address = Uri.fromParts(DEFAULT_SCHEME, phoneNumber, null);
    CallAttributes attributes =
        new CallAttributes.Builder(handle, CallAttributes.DIRECTION_INCOMING, CALL_DISPLAY_NAME, address)
            .setCallCapabilities(CallAttributes.SUPPORTS_SET_INACTIVE)
            .build();

    return internalAddCall(attributes);
  }

  /**
   * The call id is unknown until onResult, so the callbacks below read callIdRef each time they
   * run instead of capturing an id. The calling thread blocks for up to 10 seconds and returns the
   * id, or throws the CallException or a timeout.
   */
  private String internalAddCall(CallAttributes attributes) throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<TelecomCtsVoipCall> callRef = new AtomicReference<>();
    AtomicReference<CallException> exceptionResult = new AtomicReference<>();
    AtomicReference<String> callIdRef = new AtomicReference<>();

    CallControlCallback controlCallback = new CallControlCallback() {
      @Override
      public void onDisconnect(DisconnectCause cause, Consumer<Boolean> callback) {
        String callId = callIdRef.get();
        TelecomCtsVoipCall call = mCalls.get(callId);
        if (callId != null) {
          Log.i("External disconnect for call: " + callId + " due to " + cause);
        }
        // Unlike the other control callbacks, a disconnect for an untracked call is accepted; a
        // tracked call follows its shouldAcceptRequests flag.
        boolean shouldAccept = call == null || call.shouldAcceptRequests;
        if (shouldAccept) {
          handleCallDisconnected(callId);
        }
        callback.accept(shouldAccept);
      }

      @Override
      public void onSetActive(Consumer<Boolean> callback) {
        String callId = callIdRef.get();
        TelecomCtsVoipCall call = mCalls.get(callId);
        // Rejected when the call is untracked or requests are blocked; when accepted, local state
        // becomes STATE_ACTIVE before Telecom gets the answer.
        boolean shouldAccept = call != null && call.shouldAcceptRequests;
        if (shouldAccept) {
          updateCallState(callIdRef.get(), Call.STATE_ACTIVE);
        }
        callback.accept(shouldAccept);
      }

      @Override
      public void onSetInactive(Consumer<Boolean> callback) {
        String callId = callIdRef.get();
        TelecomCtsVoipCall call = mCalls.get(callId);
        boolean shouldAccept = call != null && call.shouldAcceptRequests;
        if (shouldAccept) {
          // An accepted inactive request is mirrored as STATE_HOLDING.
          updateCallState(callIdRef.get(), Call.STATE_HOLDING);
        }
        callback.accept(shouldAccept);
      }

      @Override
      public void onAnswer(int videoState, Consumer<Boolean> callback) {
        String callId = callIdRef.get();
        TelecomCtsVoipCall call = mCalls.get(callId);
        // The requested videoState is not stored; only the state changes to STATE_ACTIVE.
        boolean shouldAccept = call != null && call.shouldAcceptRequests;
        if (shouldAccept) {
          updateCallState(callIdRef.get(), Call.STATE_ACTIVE);
        }
        callback.accept(shouldAccept);
      }

      @Override
      public void onCallStreamingStarted(Consumer<Boolean> callback) {
        String callId = callIdRef.get();
        TelecomCtsVoipCall call = mCalls.get(callId);
        // Streaming start is mirrored as STATE_ACTIVE under the same accept rule.
        boolean shouldAccept = call != null && call.shouldAcceptRequests;
        if (shouldAccept) {
          updateCallState(callIdRef.get(), Call.STATE_ACTIVE);
        }
        callback.accept(shouldAccept);
      }
    };

    CallEventCallback eventCallback = new CallEventCallback() {
      @Override
      public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        String callId = callIdRef.get();
        if (callId != null) {
          TelecomCtsVoipCall call = mCalls.get(callId);
          if (call != null) {
            // Replaces the whole list; switchAudioToEndpointType searches it, so it stays empty
            // until Telecom first reports endpoints.
            call.availableEndpoints = availableEndpoints;
            // Lets a client wait for endpoint availability with the call id and
            // EVENT_AVAILABLE_ENDPOINTS_CHANGED before asking for a switch.
            SnippetEvent event = new SnippetEvent(callId, EVENT_AVAILABLE_ENDPOINTS_CHANGED);
            EventCache.getInstance().postEvent(event);
          }
        }
      }

      @Override
      public void onCallEndpointChanged(CallEndpoint newCallEndpoint) {
        String callId = callIdRef.get();
        if (callId != null) {
          TelecomCtsVoipCall call = mCalls.get(callId);
          if (call != null) {
            // Read back by getTransactionCallEndpointType.
            call.currentEndpoint = newCallEndpoint;
          }
        }
      }

      @Override
      public void onMuteStateChanged(boolean isMuted) {
        // Mute, streaming-failure and generic events are only logged and change no tracked state.
        Log.d("onMuteStateChanged: isMuted=" + isMuted);
      }

      @Override
      public void onCallStreamingFailed(int reason) {
        Log.d("onCallStreamingFailed: reason=" + reason);
      }

      @Override
      public void onEvent(String event, Bundle extras) {
        Log.d("onEvent received: " + event);
      }
    };

    OutcomeReceiver<CallControl, CallException> addCallReceiver = new OutcomeReceiver<>() {
      @Override
      public void onResult(CallControl callControl) {
        String callId = callControl.getCallId().toString();
        callIdRef.set(callId);
        // Outgoing calls start in STATE_DIALING and every other direction in STATE_RINGING.
        TelecomCtsVoipCall newCall = new TelecomCtsVoipCall(callControl,
            attributes.getDirection(),
            attributes.getDirection() == CallAttributes.DIRECTION_OUTGOING
                ? Call.STATE_DIALING : Call.STATE_RINGING);
        mCalls.put(callId, newCall);
        mControlToIdMap.put(callControl, callId);
        callRef.set(newCall);
        // Counting down last ensures both maps hold the call before the waiting RPC returns its
        // id.
        latch.countDown();
      }

      @Override
      public void onError(CallException e) {
        Log.e("addCall onError: " + e.getMessage());
        // The error is stored for the waiting thread, which rethrows it after the latch opens.
        exceptionResult.set(e);
        latch.countDown();
      }
    };

    // All three callbacks and the outcome run on executor.
    telecomManager.addCall(
        attributes,
        executor,
        addCallReceiver,
        controlCallback,
        eventCallback);

    // If the wait expires and onResult arrives later, the call is still added to mCalls even
    // though this RPC has failed.
    if (!latch.await(10, TimeUnit.SECONDS)) {
      throw new Exception("Timed out waiting for addCall");
    }
    if (exceptionResult.get() != null) {
      throw exceptionResult.get();
    }
    if (callRef.get() == null) {
      throw new Exception("addCall failed, CallControl was null");
    }
    return callIdRef.get();
  }

  /**
   * Null or untracked ids are ignored, so late callbacks for removed calls have no effect.
   */
  private void updateCallState(String callId, int state) {
    if (callId == null) {
      return;
    }
    TelecomCtsVoipCall call = mCalls.get(callId);
    if (call != null) {
      call.callState = state;
    }
  }

  /**
   * Sends one CallControl request and blocks for up to 5 seconds, rethrowing any CallException.
   * ANSWER takes an optional int video state and DISCONNECT an optional DisconnectCause code; for
   * example, hangupTransactionalCall passes DisconnectCause.LOCAL, which becomes new
   * DisconnectCause(LOCAL).
   */
  private void callControlAction(String action, TelecomCtsVoipCall call, Object... args)
      throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<CallException> exceptionResult = new AtomicReference<>();
    OutcomeReceiver<Void, CallException> outcome = new OutcomeReceiver<>() {
      @Override
      public void onResult(Void result) {
        latch.countDown();
      }

      @Override
      public void onError(CallException e) {
        exceptionResult.set(e);
        latch.countDown();
      }
    };

    switch (action) {
      case SET_ACTIVE:
        call.control.setActive(executor, outcome);
        break;
      case SET_INACTIVE:
        call.control.setInactive(executor, outcome);
        break;
      case ANSWER:
        // With no argument the call is answered as audio only.
        int videoState = args.length > 0 ? (int) args[0] : CallAttributes.AUDIO_CALL;
        call.control.answer(videoState, executor, outcome);
        break;
      case DISCONNECT:
        DisconnectCause cause = args.length > 0
            ? new DisconnectCause((int) args[0])
            : new DisconnectCause(DisconnectCause.LOCAL);
        call.control.disconnect(cause, executor, outcome);
        break;
      default:
        // Thrown before any request is sent, so there is nothing to wait for.
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    if (!latch.await(5, TimeUnit.SECONDS)) {
      throw new Exception("Action " + action + " timed out");
    }
    if (exceptionResult.get() != null) {
      throw exceptionResult.get();
    }
  }

  @Rpc(description = "Sets a transactional call to Active state")
  public void setCallActive(String callId) throws Exception {
    callControlAction(SET_ACTIVE, getCallOrThrow(callId));
    // State changes only after Telecom confirms; if the request fails or times out, the tracked
    // state stays as it was.
    updateCallState(callId, Call.STATE_ACTIVE);
  }

  /**
   * Returns true whenever AudioManager has any communication device, whichever call it belongs to.
   */
  @Rpc(description = "Verify if audio hardware path is established for the call.")
  public boolean isAudioPathActive() {
    android.media.AudioManager am = context.getSystemService(android.media.AudioManager.class);
    android.media.AudioDeviceInfo commDevice = am.getCommunicationDevice();
    if (commDevice != null) {
      Log.i("isAudioPathActive: Path established via "
          + commDevice.getProductName());
      return true;
    } else {
      Log.w("isAudioPathActive: No communication device assigned yet.");
      return false;
    }
  }

  @Rpc(description = "Sets whether the next incoming control requests should be accepted.")
  public void setShouldAcceptRequests(String callId, boolean shouldAccept) throws Exception {
    TelecomCtsVoipCall call = getCallOrThrow(callId);
    // Affects only later Telecom-initiated callbacks for this call; requests sent through
    // callControlAction do not check it.
    call.shouldAcceptRequests = shouldAccept;
    Log.i("setShouldAcceptRequests for " + callId + " to " + shouldAccept);
  }

  @Rpc(description = "Answers a ringing transactional call")
  public void answerTransactionalCall(
      String callId,
      int videoState)
      throws Exception {
    // The given video state is passed on to CallControl.answer, while the tracked state becomes
    // STATE_ACTIVE.
    callControlAction(ANSWER, getCallOrThrow(callId), videoState);
    updateCallState(callId, Call.STATE_ACTIVE);
  }

  @Rpc(description = "Switches audio to a specific endpoint type.")
  public void switchAudioToEndpointType(
      String callId,
      int endpointType,
      @RpcOptional String endpointName)
      throws Exception {
    // Picks the first available endpoint of the given type; when a name is given, the name must
    // match too, while a null or empty name matches any endpoint of that type.
    TelecomCtsVoipCall call = getCallOrThrow(callId);
    CallEndpoint endpoint = null;
    for (CallEndpoint ep : call.availableEndpoints) {
      if (ep.getEndpointType() == endpointType) {
        if (Strings.isNullOrEmpty(endpointName) || ep.getEndpointName().toString().equals(endpointName)) {
          endpoint = ep;
          break;
        }
      }
    }
    if (endpoint == null) {
      throw new Exception("Endpoint not found: " + endpointType);
    }
    // Each attempt waits up to 3 seconds. A timeout or any error other than CODE_ERROR_UNKNOWN is
    // thrown at once, while CODE_ERROR_UNKNOWN leads to another attempt, and is thrown on the last.
    for (int attempt = 1; attempt <= MAX_RETRY_COUNT; attempt++) {
      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference<CallException> err = new AtomicReference<>();
      call.control.requestCallEndpointChange(endpoint, executor, new OutcomeReceiver<Void, CallException>() {
        public void onResult(Void r) {
          latch.countDown();
        }

        public void onError(CallException e) {
          err.set(e);
          latch.countDown();
        }
      });
      if (!latch.await(3, TimeUnit.SECONDS)) {
        throw new Exception("Timeout endpoint change");
      }
      if (err.get() == null) {
        return;
      } else if (err.get().getCode() == CallException.CODE_ERROR_UNKNOWN
          && attempt < MAX_RETRY_COUNT) {
        Log.w("Caught CODE_ERROR_UNKNOWN, retrying...");
        CountDownLatch retryLatch = new CountDownLatch(1);
        // Blocks this thread for RETRY_SLEEP_DURATION_MS by waiting for the scheduler to release
        // the latch.
        scheduler.schedule(() -> retryLatch.countDown(), RETRY_SLEEP_DURATION_MS, TimeUnit.MILLISECONDS);
        retryLatch.await(); // Wait for the scheduler to count down the latch
      } else {
        throw err.get();
      }
    }
  }

  @Rpc(description = "Gets the internally tracked state of a transactional call.")
  public int getTransactionCallState(String callId) {
    TelecomCtsVoipCall call = mCalls.get(callId);
    // Untracked ids, including calls already removed, report STATE_DISCONNECTED.
    return call == null ? Call.STATE_DISCONNECTED : call.callState;
  }

  @Rpc(description = "Gets the internally tracked CallEndpoint type for a call.")
  public int getTransactionCallEndpointType(String callId) {
    TelecomCtsVoipCall call = mCalls.get(callId);
    // Returns -1 when the call is untracked or Telecom has not reported an endpoint yet.
    return call == null || call.currentEndpoint == null ? -1 : call.currentEndpoint.getEndpointType();
  }

  @Rpc(description = "Gets the count of currently tracked transactional calls.")
  public int getTransactionalCallCount() {
    return mCalls.size();
  }

  @Rpc(description = "Gets the number of calls for a specific direction.")
  public int getNumberOfCallsInDirection(int direction) {
    int count = 0;
    for (TelecomCtsVoipCall call : mCalls.values()) {
      // Compares against the CallAttributes direction stored when the call was added.
      if (call.direction == direction) {
        count++;
      }
    }
    return count;
  }

  @Rpc(description = "Disconnects a transactional call")
  public void hangupTransactionalCall(String callId) throws Exception {
    callControlAction(DISCONNECT, getCallOrThrow(callId), DisconnectCause.LOCAL);
    // Local cleanup runs only after Telecom confirms; if onDisconnect already removed the call,
    // this does nothing.
    handleCallDisconnected(callId);
  }

  @Rpc(description = "Returns the current audio mode from AudioManager.")
  public int getAudioMode() {
    android.media.AudioManager am = context.getSystemService(android.media.AudioManager.class);
    int mode = am.getMode();
    Log.d("Current Audio Mode: " + mode);
    return mode;
  }

  /**
   * Every per-call RPC goes through here, so an unknown id fails with this message before any
   * Telecom request.
   */
  private TelecomCtsVoipCall getCallOrThrow(String callId) throws Exception {
    TelecomCtsVoipCall call = mCalls.get(callId);
    if (call == null) {
      throw new Exception("Call ID not found: " + callId);
    }
    return call;
  }

  @Override
  public void shutdown() {
    // Iterating the key set of a ConcurrentHashMap while hangup removes entries does not throw.
    // Ignoring each failure lets the remaining calls still be hung up.
    for (String id : mCalls.keySet()) {
      try {
        hangupTransactionalCall(id);
      } catch (Exception ignored) {
      }
    }
    cleanup();
    if (handle != null) {
      // unregisterTransactionalPhoneAccount clears both maps once more after removing the account.
      unregisterTransactionalPhoneAccount();
    }
    scheduler.shutdown();
    if (ownExecutor != null) {
      ownExecutor.shutdown();
    }
  }
}
