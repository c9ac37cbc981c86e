/*
 * Stand-in for Android's Telecom system service, as a Robolectric shadow of TelecomManager named
 * in robolectric.properties, so that the start and the tests both use it. It follows one plain rule
 * set:
 * - the default dialer is com.android.dialer unless the system property default.dialer names
 *   another package, as `telecom set-default-dialer` tells a device;
 * - self-managed and transactional accounts are enabled when registered, while a call-provider
 *   account stays disabled until enabled;
 * - placeCall, when this app is the default dialer, binds the app's in-call service through its
 *   IInCallService binder with an in-call adapter of this class's, and adds the call, connecting
 *   and then dialing; answer, hold, unhold and disconnect through the adapter change its state;
 * - addNewIncomingCall on a registered account starts the ConnectionService that the handle names
 *   and asks it for an incoming connection; after a moment (call filtering on a device) it asks a
 *   self-managed connection to show its incoming-call UI, then reports the audio state and
 *   endpoint to it. On an account that is not registered nothing is created;
 * - addCall on an account with CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS hands a CallControl
 *   with a new call id to the OutcomeReceiver, then tells the CallEventCallback the endpoints;
 *   anything else gets a CallException. Set active, answer (an incoming ringing call only), set
 *   inactive and disconnect change the call's state and answer success, or a CallException where
 *   Telecom refuses; an endpoint change request to an available endpoint is reported through
 *   onCallEndpointChanged, any other, or Bluetooth while set out of range, is refused;
 * - when a call is placed, answered, unheld or set active while another call or connection is
 *   active, that one is asked to hold first (Connection.onHold, CallControlCallback.onSetInactive);
 *   a refusal fails the new request;
 * - earpiece, speaker and one Bluetooth device are the endpoints, the earpiece current at first;
 *   a change request reports the new current endpoint and the matching audio route;
 * - isInCall() is true while any call, connection or transactional call is in progress; the audio
 *   mode is MODE_IN_COMMUNICATION, with a communication device for the current endpoint, while a
 *   transactional call is active, else MODE_IN_CALL while a managed call is in progress and not
 *   ringing, else normal.
 * Telecom's work runs on the main thread, as it does in its own process on a device.
 */
package snippetrunner;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.telecom.Call;
import android.telecom.CallAttributes;
import android.telecom.CallAudioState;
import android.telecom.CallControl;
import android.telecom.CallControlCallback;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.CallEventCallback;
import android.telecom.CallException;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import com.android.internal.telecom.ICallControl;
import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(value = TelecomManager.class, isInAndroidSdk = false)
public class TelecomStandIn extends ShadowTelecomManager {
  static final CallEndpoint EARPIECE =
      new CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, new ParcelUuid(new UUID(0, 1)));
  static final CallEndpoint SPEAKER =
      new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, new ParcelUuid(new UUID(0, 2)));
  static final CallEndpoint BLUETOOTH =
      new CallEndpoint("Car kit", CallEndpoint.TYPE_BLUETOOTH, new ParcelUuid(new UUID(0, 3)));
  static final List<CallEndpoint> ENDPOINTS = List.of(EARPIECE, SPEAKER, BLUETOOTH);
  /** The AudioDeviceInfo type of each CallEndpoint type (unknown, earpiece, Bluetooth, speaker). */
  private static final int[] DEVICE_TYPES = {
    AudioDeviceInfo.TYPE_UNKNOWN,
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
  };
  private static final int SUPPORTED_ROUTES =
      CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH;

  /** A call of the in-call service, as Telecom keeps it. */
  private static final class ManagedCall {
    final String id;
    final Uri handle;
    final int direction;
    final int properties;
    final int capabilities;
    int videoState;
    int state;

    ManagedCall(String id, Uri handle, int direction, int videoState, int properties, int caps) {
      this.id = id;
      this.handle = handle;
      this.direction = direction;
      this.videoState = videoState;
      this.properties = properties;
      this.capabilities = caps;
    }
  }

  /** A transactional call: Telecom's state of it and the app's callbacks. */
  private static final class TransactionalCall {
    final int direction;
    final Executor executor;
    final CallControlCallback control;
    final CallEventCallback events;
    int state;

    TransactionalCall(
        int direction, Executor executor, CallControlCallback control, CallEventCallback events) {
      this.direction = direction;
      this.executor = executor;
      this.control = control;
      this.events = events;
      this.state =
          direction == CallAttributes.DIRECTION_OUTGOING ? Call.STATE_DIALING : Call.STATE_RINGING;
    }
  }

  /** How long Telecom takes before it shows an incoming connection, as call filtering does. */
  private static final long INCOMING_CALL_FILTERING_MS = 1000L;

  /** Telecom's state, which lasts as long as the application; a new one (a test) starts anew. */
  private static final class State {
    final Context app = RuntimeEnvironment.getApplication();
    final Map<String, ManagedCall> calls = new ConcurrentHashMap<>();
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    final Map<ComponentName, ConnectionService> connectionServices = new HashMap<>();
    final Map<String, TransactionalCall> transactionalCalls = new ConcurrentHashMap<>();
    IInCallService inCallService;
    CallEndpoint currentEndpoint = EARPIECE;
    boolean bluetoothUnreachable;
    int nextCallId = 1;
  }

  /**
   * The Bluetooth device goes out of range or comes back; out of range, it stays listed, but a
   * transactional call's change to it fails with CODE_ERROR_UNKNOWN.
   */
  public static void setBluetoothReachable(boolean reachable) {
    state().bluetoothUnreachable = !reachable;
  }

  private static State state;

  private static synchronized State state() {
    if (state == null || state.app != RuntimeEnvironment.getApplication()) {
      state = new State();
    }
    return state;
  }

  @Implementation
  @Override
  protected void registerPhoneAccount(PhoneAccount account) {
    super.registerPhoneAccount(account);
    if (account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        || account.hasCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS)) {
      enablePhoneAccount(account.getAccountHandle(), true);
    }
  }

  @Implementation
  @Override
  protected String getDefaultDialerPackage() {
    String dialer = super.getDefaultDialerPackage();
    return dialer != null ? dialer : System.getProperty("default.dialer", "com.android.dialer");
  }

  @Implementation
  @Override
  protected boolean isInCall() {
    State state = state();
    state.connections.removeIf(
        connection -> connection.getState() == Connection.STATE_DISCONNECTED);
    return !state.calls.isEmpty()
        || !state.connections.isEmpty()
        || !state.transactionalCalls.isEmpty();
  }

  @Implementation
  @Override
  protected void placeCall(Uri address, Bundle extras) {
    super.placeCall(address, extras);
    if (!isAppDefaultDialer()) {
      return;
    }
    int videoState = extras.getInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE);
    onMainThread(
        () ->
            holdActiveCalls(
                null,
                agreed -> {
                  if (agreed) {
                    ManagedCall call =
                        addCall(address, Call.Details.DIRECTION_OUTGOING, videoState, 0, 0);
                    setState(call, Call.STATE_CONNECTING);
                    setState(call, Call.STATE_DIALING);
                  }
                }));
  }

  @Implementation
  @Override
  protected void addNewIncomingCall(PhoneAccountHandle handle, Bundle extras) {
    super.addNewIncomingCall(handle, extras);
    PhoneAccount account = getPhoneAccount(handle);
    if (account == null) {
      return;
    }
    onMainThread(
        () -> {
          ConnectionService service =
              state().connectionServices.computeIfAbsent(
                  handle.getComponentName(), TelecomStandIn::startConnectionService);
          Uri address = extras.getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
          Connection connection =
              service.onCreateIncomingConnection(
                  handle, new ConnectionRequest(handle, address, extras));
          if (connection == null) {
            return;
          }
          state().connections.add(connection);
          new Handler(Looper.getMainLooper())
              .postDelayed(
                  () -> {
                    if (account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)) {
                      connection.onShowIncomingCallUi();
                    }
                    connection.onAvailableCallEndpointsChanged(ENDPOINTS);
                    connection.onCallEndpointChanged(state().currentEndpoint);
                    connection.onCallAudioStateChanged(audioState());
                  },
                  INCOMING_CALL_FILTERING_MS);
        });
  }

  @Implementation
  protected void addCall(
      CallAttributes attributes,
      Executor executor,
      OutcomeReceiver<CallControl, CallException> receiver,
      CallControlCallback control,
      CallEventCallback events) {
    PhoneAccount account = getPhoneAccount(attributes.getPhoneAccountHandle());
    if (account == null
        || !account.hasCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS)) {
      executor.execute(
          () ->
              receiver.onError(
                  new CallException(
                      "Not a transactional account", CallException.CODE_ERROR_UNKNOWN)));
      return;
    }
    onMainThread(
        () -> {
          String id = UUID.randomUUID().toString();
          TransactionalCall call =
              new TransactionalCall(attributes.getDirection(), executor, control, events);
          state().transactionalCalls.put(id, call);
          ICallControl server =
              (ICallControl)
                  Proxy.newProxyInstance(
                      ICallControl.class.getClassLoader(),
                      new Class<?>[] {ICallControl.class},
                      (proxy, method, args) -> {
                        onMainThread(() -> onCallControlRequest(id, method.getName(), args));
                        return null;
                      });
          executor.execute(() -> receiver.onResult(new CallControl(id, server)));
          executor.execute(
              () -> {
                events.onAvailableCallEndpointsChanged(ENDPOINTS);
                events.onCallEndpointChanged(state().currentEndpoint);
              });
        });
  }

  /** Carries out a CallControl request of the transactional call; the last arg is its receiver. */
  private static void onCallControlRequest(String id, String request, Object[] args) {
    TransactionalCall call = state().transactionalCalls.get(id);
    if (args == null || !(args[args.length - 1] instanceof ResultReceiver)) {
      return; // sendEvent: nothing to answer.
    }
    ResultReceiver receiver = (ResultReceiver) args[args.length - 1];
    if (call == null) {
      refuse(receiver, CallException.CODE_CALL_IS_NOT_BEING_TRACKED);
      return;
    }
    switch (request) {
      case "answer":
        if (call.direction != CallAttributes.DIRECTION_INCOMING
            || call.state != Call.STATE_RINGING) {
          refuse(receiver, CallException.CODE_CALL_CANNOT_BE_SET_TO_ACTIVE);
          return;
        }
        // An answered call goes active as setActive does: falls through.
      case "setActive":
        holdActiveCalls(
            call,
            agreed -> {
              if (agreed) {
                call.state = Call.STATE_ACTIVE;
                updateAudioMode();
                receiver.send(0, null);
              } else {
                refuse(receiver, CallException.CODE_CANNOT_HOLD_CURRENT_ACTIVE_CALL);
              }
            });
        return;
      case "setInactive":
        call.state = Call.STATE_HOLDING;
        break;
      case "disconnect":
        call.state = Call.STATE_DISCONNECTED;
        state().transactionalCalls.remove(id);
        break;
      case "requestCallEndpointChange":
        if (!ENDPOINTS.contains(args[0])
            || (args[0].equals(BLUETOOTH) && state().bluetoothUnreachable)) {
          refuse(receiver, CallException.CODE_ERROR_UNKNOWN);
          return;
        }
        changeEndpoint((CallEndpoint) args[0]);
        break;
      default:
        break;
    }
    updateAudioMode();
    receiver.send(0, null);
  }

  private static void refuse(ResultReceiver receiver, int code) {
    Bundle error = new Bundle();
    error.putParcelable(
        CallException.TRANSACTION_EXCEPTION_KEY, new CallException("Refused by Telecom", code));
    receiver.send(1, error);
  }

  private static ConnectionService startConnectionService(ComponentName component) {
    try {
      Class<? extends ConnectionService> serviceClass =
          Class.forName(component.getClassName()).asSubclass(ConnectionService.class);
      ConnectionService service = Robolectric.buildService(serviceClass).get();
      service.onCreate(); // Not create(), which would run other queued work midway, as in bind.
      return service;
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("No ConnectionService " + component, e);
    }
  }

  /**
   * The network's part: rings an incoming call from the number to the in-call service. A null
   * number is a withheld one, whose call Telecom hands on with no handle.
   */
  public static void ringIncomingCall(String number, int videoState, int properties, int caps) {
    if (!isAppDefaultDialer()) {
      return;
    }
    onMainThread(
        () ->
            setState(
                addCall(
                    number == null ? null : Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null),
                    Call.Details.DIRECTION_INCOMING,
                    videoState,
                    properties,
                    caps),
                Call.STATE_RINGING));
  }

  /** Only the default dialer's in-call service is bound. */
  private static boolean isAppDefaultDialer() {
    Context context = RuntimeEnvironment.getApplication();
    return context
        .getPackageName()
        .equals(context.getSystemService(TelecomManager.class).getDefaultDialerPackage());
  }

  private static void onMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  private static ManagedCall addCall(
      Uri handle, int direction, int videoState, int properties, int caps) {
    State state = state();
    String id = "TC@" + state.nextCallId++;
    ManagedCall call = new ManagedCall(id, handle, direction, videoState, properties, caps);
    state.calls.put(call.id, call);
    bindInCallService();
    return call;
  }

  /** Binds the app's in-call service, once, and tells it the endpoints. */
  private static void bindInCallService() {
    State state = state();
    if (state.inCallService != null) {
      return;
    }
    Context context = RuntimeEnvironment.getApplication();
    Intent intent =
        new Intent(InCallService.SERVICE_INTERFACE).setPackage(context.getPackageName());
    List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
    if (found.isEmpty()) {
      return;
    }
    try {
      Class<? extends Service> serviceClass =
          Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
      Service service = Robolectric.buildService(serviceClass, intent).get();
      // Not the controller's create(), which runs the main looper's queued work: a second call
      // queued behind the first would bind a second service before this one is kept.
      service.onCreate();
      state.inCallService = IInCallService.Stub.asInterface(service.onBind(intent));
      state.inCallService.setInCallAdapter(newInCallAdapter());
      state.inCallService.onAvailableCallEndpointsChanged(ENDPOINTS);
      state.inCallService.onCallEndpointChanged(state.currentEndpoint);
      state.inCallService.onCallAudioStateChanged(audioState());
    } catch (Exception e) {
      throw new IllegalStateException("Cannot bind the in-call service", e);
    }
  }

  /** The adapter through which the in-call service's requests reach Telecom. */
  private static IInCallAdapter newInCallAdapter() {
    return (IInCallAdapter)
        Proxy.newProxyInstance(
            IInCallAdapter.class.getClassLoader(),
            new Class<?>[] {IInCallAdapter.class},
            (proxy, method, args) -> {
              onMainThread(() -> onAdapterRequest(method.getName(), args));
              return null;
            });
  }

  private static void onAdapterRequest(String request, Object[] args) {
    ManagedCall call =
        args != null && args[0] instanceof String ? state().calls.get(args[0]) : null;
    switch (request) {
      case "answerCall":
        if (call != null && call.state == Call.STATE_RINGING) {
          holdActiveCalls(
              call,
              agreed -> {
                if (agreed) {
                  call.videoState = (Integer) args[1];
                  setState(call, Call.STATE_ACTIVE);
                }
              });
        }
        break;
      case "holdCall":
        if (call != null && call.state == Call.STATE_ACTIVE) {
          setState(call, Call.STATE_HOLDING);
        }
        break;
      case "unholdCall":
        if (call != null && call.state == Call.STATE_HOLDING) {
          holdActiveCalls(
              call,
              agreed -> {
                if (agreed) {
                  setState(call, Call.STATE_ACTIVE);
                }
              });
        }
        break;
      case "disconnectCall":
        if (call != null) {
          setState(call, Call.STATE_DISCONNECTED);
        }
        break;
      case "setAudioRoute":
        for (CallEndpoint endpoint : ENDPOINTS) {
          if (route(endpoint) == (Integer) args[0]) {
            changeEndpoint(endpoint);
          }
        }
        break;
      case "requestCallEndpointChange":
        ResultReceiver receiver = (ResultReceiver) args[1];
        if (ENDPOINTS.contains(args[0])) {
          changeEndpoint((CallEndpoint) args[0]);
          receiver.send(0, null);
        } else {
          Bundle error = new Bundle();
          error.putParcelable(
              CallEndpointException.CHANGE_ERROR,
              new CallEndpointException(
                  "No such endpoint", CallEndpointException.ERROR_ENDPOINT_DOES_NOT_EXIST));
          receiver.send(CallEndpointException.ERROR_ENDPOINT_DOES_NOT_EXIST, error);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds each active call and connection other than the given call before that one becomes
   * active, then tells whether all agreed: a transactional call is asked, one at a time, and may
   * refuse.
   */
  private static void holdActiveCalls(Object except, Consumer<Boolean> then) {
    for (ManagedCall other : new ArrayList<>(state().calls.values())) {
      if (other != except && other.state == Call.STATE_ACTIVE) {
        setState(other, Call.STATE_HOLDING);
      }
    }
    for (Connection connection : state().connections) {
      if (connection.getState() == Connection.STATE_ACTIVE) {
        connection.onHold();
      }
    }
    for (TransactionalCall other : state().transactionalCalls.values()) {
      if (other != except && other.state == Call.STATE_ACTIVE) {
        other.executor.execute(
            () ->
                other.control.onSetInactive(
                    agreed ->
                        onMainThread(
                            () -> {
                              if (agreed) {
                                other.state = Call.STATE_HOLDING;
                                holdActiveCalls(except, then);
                              } else {
                                then.accept(false);
                              }
                            })));
        return;
      }
    }
    then.accept(true);
  }

  private static void changeEndpoint(CallEndpoint endpoint) {
    State state = state();
    state.currentEndpoint = endpoint;
    for (TransactionalCall call : state.transactionalCalls.values()) {
      call.executor.execute(() -> call.events.onCallEndpointChanged(endpoint));
    }
    if (state.inCallService == null) {
      return;
    }
    try {
      state.inCallService.onCallEndpointChanged(endpoint);
      state.inCallService.onCallAudioStateChanged(audioState());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static CallAudioState audioState() {
    return new CallAudioState(false, route(state().currentEndpoint), SUPPORTED_ROUTES);
  }

  /** The CallAudioState route of an endpoint: earpiece 1, Bluetooth 2, headset 4, speaker 8. */
  private static int route(CallEndpoint endpoint) {
    return 1 << (endpoint.getEndpointType() - 1);
  }

  /** Sets the call's state and tells the in-call service; a disconnected call is dropped. */
  private static void setState(ManagedCall call, int state) {
    call.state = state;
    if (state == Call.STATE_DISCONNECTED) {
      state().calls.remove(call.id);
    }
    ParcelableCall parcelable =
        new ParcelableCall.ParcelableCallBuilder()
            .setId(call.id)
            .setState(state)
            .setHandle(call.handle)
            .setHandlePresentation(
                call.handle == null
                    ? TelecomManager.PRESENTATION_RESTRICTED
                    : TelecomManager.PRESENTATION_ALLOWED)
            .setVideoState(call.videoState)
            .setProperties(call.properties)
            .setCapabilities(call.capabilities)
            .setSupportedAudioRoutes(SUPPORTED_ROUTES)
            .setCallDirection(call.direction)
            .setCannedSmsResponses(List.of())
            .setChildCallIds(List.of())
            .setConferenceableCallIds(List.of())
            .setIntentExtras(new Bundle())
            .setExtras(new Bundle())
            .createParcelableCall();
    try {
      if (state == Call.STATE_CONNECTING || state == Call.STATE_RINGING) {
        state().inCallService.addCall(parcelable);
      } else {
        state().inCallService.updateCall(parcelable);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    updateAudioMode();
  }

  private static void updateAudioMode() {
    AudioManager audioManager =
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    for (TransactionalCall call : state().transactionalCalls.values()) {
      if (call.state == Call.STATE_ACTIVE) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setCommunicationDevice(
            AudioDeviceInfoBuilder.newBuilder()
                .setType(DEVICE_TYPES[state().currentEndpoint.getEndpointType()])
                .build());
        return;
      }
    }
    audioManager.clearCommunicationDevice();
    boolean inCall = false;
    for (ManagedCall call : state().calls.values()) {
      inCall |= call.state != Call.STATE_RINGING;
    }
    audioManager.setMode(inCall ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
  }
}
