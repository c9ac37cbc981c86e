/*
 * Receives telecom call callbacks, gives each added call a random UUID and keeps it in two static
 * maps (id to call and call to id), so static lookups by id or phone number work from other
 * classes. Call-state, audio-route and endpoint changes are forwarded to the snippet EventCache as
 * SnippetEvents under CALLBACK_ID. onCallAdded registers a call and opens InCallActivity.
 * onCallRemoved drops both map entries and broadcasts a request to close that activity. The
 * constructor stores the most recent instance in a static field, and the list of available
 * endpoints is replaced in full on each change.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.InCallService;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.event.EventCache;
import com.google.android.mobly.snippet.event.SnippetEvent;
import com.google.android.mobly.snippet.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * InCallService implementation for handling incoming and outgoing calls.
 *
 * <p>This class extends the Android {@link InCallService} to provide call management functionality
 * within the application. It handles call states and maintains a registry of active calls.
 *
 * @see android.telecom.InCallService
 * @see android.telecom.Call
 */
public class InCallServiceImpl extends InCallService {
  /**
   * Global static reference to the InCallServiceImpl instance, set when the service is created, so
   * that other components can reach it through {@link #getInstance()}.
   */
  private static InCallServiceImpl inCallServiceInstance;

  /**
   * Static because the static arePhoneNumbersEqual uses it to reach TelephonyManager.
   */
  private static final Context context = InstrumentationRegistry.getInstrumentation().getContext();

  /** Key for storing call state callback in SnippetEvent. */
  public static final String CALL_STATE_CALLBACK_KEY =
      "IN_CALL_SERVICE_CALL_STATE_SNIPPET_EVENT_CALLBACK_KEY";

  /** Key for storing audio state callback in SnippetEvent. */
  public static final String AUDIO_STATE_CALLBACK_KEY =
      "IN_CALL_SERVICE_AUDIO_STATE_SNIPPET_EVENT_CALLBACK_KEY";

  /** Unique identifier for tracking callbacks related to InCallService. */
  public static final String CALLBACK_ID = "IN_CALL_SERVICE_SNIPPET_EVENT_CALLBACK_ID";

  /** Maps unique identifiers to their active call objects. */
  private static final Map<String, Call> activeCallsMap = new ConcurrentHashMap<>();

  /** Maps call objects to their unique identifiers. */
  private static final Map<Call, String> callToIdMap = new ConcurrentHashMap<>();

  /**
   * The currently available endpoints for the call. Updated by {@link
   * #onAvailableCallEndpointsChanged(List)}.
   */
  private final List<CallEndpoint> availableEndpoints = new ArrayList<>();

  /** Cache for storing and managing call events. */
  private EventCache eventCache = EventCache.getInstance();

  /**
   * Retrieves a specific call by its unique identifier.
   *
   * <p>Each call is assigned a UUID when added to the system. This method allows retrieval of a
   * specific call using that UUID.
   *
   * @param callId The unique identifier of the call to retrieve
   * @return The Call object if found, null if no call exists with the given ID
   */
  public static Call getCallById(String callId) {
    // ConcurrentHashMap.get throws NullPointerException on a null key, so null is turned into a
    // plain "not found" here.
    if (callId == null) {
      return null;
    }
    return activeCallsMap.get(callId);
  }

  /**
   * Constructor that initializes the static reference to this instance.
   *
   * <p>This allows other components to access the InCallService instance through the static
   * getInstance() method.
   */
  public InCallServiceImpl() {
    // Each new instance overwrites the reference. Nothing in this class clears it, so getInstance
    // keeps returning the last instance built.
    inCallServiceInstance = this;
  }

  /**
   * Returns the current InCallServiceImpl instance, or null if the service has not been created.
   */
  public static InCallServiceImpl getInstance() {
    return inCallServiceInstance;
  }

  /**
   * Launches the InCallActivity to display the active call UI.
   *
   * <p>This method creates an intent to launch the InCallActivity in a new task, bringing an
   * existing instance to the front.
   */
  private void startInCallActivity() {
    Intent intent = new Intent();
    intent.setClass(this, InCallActivity.class);
    // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT brings an
    // existing InCallActivity forward instead of stacking another; NO_USER_ACTION marks the launch
    // as not user-initiated.
    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  /**
   * Sends a local broadcast to finish the InCallActivity.
   *
   * <p>This method is called to close the InCallActivity when a call is removed.
   */
  private void finishInCallActivity() {
    // This action string must match the one InCallActivity registers for. The broadcast stays
    // inside this app's process.
    Intent intent = new Intent("ACTION_FINISH_INCALLACTIVITY");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Called when a call is added to the call manager.
   *
   * <p>This method is invoked when a new call (either incoming or outgoing) is created. It registers
   * the call in the app's call registry, starts the InCallActivity, and sets up a callback to
   * monitor call state changes. State changes are forwarded to the app via the event cache.
   *
   * @param call The Call object representing the new call
   */
  @Override
  public void onCallAdded(Call call) {
    super.onCallAdded(call);

    // Generate a unique identifier for the call and store it.
    String callId = UUID.randomUUID().toString();
    // Both maps are written together so they stay inverse to each other; the reverse map lets
    // onCallRemoved find the id directly without scanning.
    activeCallsMap.put(callId, call);
    callToIdMap.put(call, callId);

    // Runs for every added call; with REORDER_TO_FRONT a second call reuses the activity already
    // open.
    startInCallActivity();

    // Register a callback to monitor call state changes
    call.registerCallback(
        new Call.Callback() {
          @Override
          public void onStateChanged(Call call, int state) {
            // Every state event has the same id and key; the test side tells calls apart by the
            // "callId" and "phoneNumber" entries in the data.
            SnippetEvent event = new SnippetEvent(CALLBACK_ID, CALL_STATE_CALLBACK_KEY);
            event.getData().putInt("state", state);

            // Add call identification information
            event.getData().putString("callId", callId);
            // The number is the scheme-specific part of the handle URI, so a handle of tel:5551234
            // gives "5551234"; a call with no handle, such as a conference, gives null.
            Uri handle = call.getDetails().getHandle();
            event
                .getData()
                .putString("phoneNumber", handle == null ? null : handle.getSchemeSpecificPart());

            eventCache.postEvent(event);
          }
        });
  }

  /**
   * Called when a call is removed from the call manager.
   *
   * <p>This method is invoked when a call ends or is otherwise removed from the system. It
   * unregisters the call from the app's call registry and finishes the InCallActivity.
   *
   * @param call The Call object being removed
   */
  @Override
  public void onCallRemoved(Call call) {
    super.onCallRemoved(call);

    // Find and remove the call from our registry
    String callId = callToIdMap.remove(call);
    if (callId != null) {
      activeCallsMap.remove(callId);
    }
    // Sent on every removal, whether or not other calls are still in the maps.
    finishInCallActivity();
  }

  /**
   * Called when the call UI should be brought to the foreground.
   *
   * <p>Starts the InCallActivity so that it becomes the top activity.
   *
   * @param showDialpad Whether the dialpad was requested; not used
   */
  @Override
  public void onBringToForeground(boolean showDialpad) {
    startInCallActivity();
  }

  public static List<Call> getActiveCalls() {
    // Returns a snapshot copy, so later adds and removals do not show up in it; its order is not
    // defined.
    return new ArrayList<Call>(activeCallsMap.values());
  }

  /**
   * Gets the call associated with a specified phone number.
   *
   * @param phoneNumber The phone number to search for
   * @return The Call object if found, null if no call exists with the given number
   */
  public static Call getCallByPhoneNumber(String phoneNumber) {
    // Returns the first match, skipping calls with no handle. The iteration order of a
    // ConcurrentHashMap is not defined, so when two calls match the same number, either one may be
    // returned.
    for (Call call : activeCallsMap.values()) {
      if (call.getDetails().getHandle() != null
          && arePhoneNumbersEqual(
              call.getDetails().getHandle().getSchemeSpecificPart(), phoneNumber)) {
        return call;
      }
    }
    return null;
  }

  /**
   * Checks if two phone numbers are equivalent, ignoring formatting differences.
   *
   * @param phoneNumber1 First phone number to compare
   * @param phoneNumber2 Second phone number to compare
   * @return true if the phone numbers represent the same subscriber, false otherwise
   */
  public static boolean arePhoneNumbersEqual(String phoneNumber1, String phoneNumber2) {
    // Passing the network country ISO lets a local and an international form of the same number
    // compare as equal.
    TelephonyManager tm = context.getSystemService(TelephonyManager.class);
    return PhoneNumberUtils.areSamePhoneNumber(
        phoneNumber1, phoneNumber2, tm.getNetworkCountryIso());
  }

  /**
   * InCallService implementation of android.telecom.InCallService#onCallAudioStateChanged. Posts an
   * event with the new audio route when the audio state changes.
   *
   * @param audioState The new audio state.
   */
  @Override
  public void onCallAudioStateChanged(CallAudioState audioState) {
    super.onCallAudioStateChanged(audioState);
    Log.d("onCallAudioStateChanged: " + audioState);
    // Audio-route and endpoint events share AUDIO_STATE_CALLBACK_KEY; a consumer tells them apart
    // by whether the data holds "audioState" or "endpointType".
    SnippetEvent event = new SnippetEvent(CALLBACK_ID, AUDIO_STATE_CALLBACK_KEY);
    // getRoute is a CallAudioState ROUTE_* value.
    event.getData().putInt("audioState", audioState.getRoute());
    eventCache.postEvent(event);
  }

  /**
   * InCallService implementation of android.telecom.InCallService#onCallEndpointChanged. Posts an
   * event with the new endpoint type when the endpoint changes.
   *
   * @param callEndpoint The new call endpoint.
   */
  @Override
  public void onCallEndpointChanged(CallEndpoint callEndpoint) {
    super.onCallEndpointChanged(callEndpoint);
    Log.d("onCallEndpointChanged: " + callEndpoint);
    SnippetEvent event = new SnippetEvent(CALLBACK_ID, AUDIO_STATE_CALLBACK_KEY);
    event.getData().putInt("endpointType", callEndpoint.getEndpointType());
    eventCache.postEvent(event);
  }

  /**
   * InCallService implementation of android.telecom.InCallService#onAvailableCallEndpointsChanged.
   * Updates the available endpoints list when it changes.
   *
   * @param currentAvailableEndpoints The new list of available call endpoints.
   */
  @Override
  public void onAvailableCallEndpointsChanged(List<CallEndpoint> currentAvailableEndpoints) {
    super.onAvailableCallEndpointsChanged(currentAvailableEndpoints);

    // Clearing and then adding replaces the contents of the same list object, so a reference
    // already taken from getAvailableEndpoints sees the new endpoints.
    availableEndpoints.clear();
    availableEndpoints.addAll(currentAvailableEndpoints);
    Log.d("onAvailableCallEndpointsChanged: " + availableEndpoints);
  }

  /**
   * Finds the ID of the call with the specified phone number.
   *
   * @param phoneNumber The phone number to search for
   * @return The call ID if found, null otherwise
   */
  public static String getCallIdByNumber(String phoneNumber) {
    // Unlike getCallByPhoneNumber, this also skips calls with no details and matches with
    // PhoneNumberUtils.compare instead of the country-aware comparison.
    for (Map.Entry<String, Call> entry : activeCallsMap.entrySet()) {
      Call call = entry.getValue();
      if (call != null
          && call.getDetails() != null
          && call.getDetails().getHandle() != null) {
        String currentNumber = call.getDetails().getHandle().getSchemeSpecificPart();
        if (PhoneNumberUtils.compare(currentNumber, phoneNumber)) {
          return entry.getKey();
        }
      }
    }
    return null;
  }

  /**
   * The available endpoints for the call.
   *
   * <p>These endpoints are the audio devices that can be used to direct the call audio stream.
   *
   * @return {@link #availableEndpoints}
   * @see CallEndpoint
   */
  public List<CallEndpoint> getAvailableEndpoints() {
    // Returns the internal list itself, not a copy, so it changes when the endpoints change and
    // callers can modify it.
    return availableEndpoints;
  }
}
