/*
 * Exercises TelecomManagerSnippet's call RPCs under Robolectric: placing and ringing calls,
 * reading their state and type, accepting, ending, routing audio and playing call audio. setUp
 * makes this app the default dialer and sets the network country, and endCalls ends every call
 * after each test. Most snippet calls run through runOffMainThread or callOffMainThread. The ring
 * helper idles the main looper so that InCallServiceImpl has seen the new call before its id is
 * looked up by number.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static snippetrunner.SnippetRunner.callOffMainThread;
import static snippetrunner.SnippetRunner.runOffMainThread;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.google.android.mobly.snippet.event.SnippetEvent;
import java.util.List;
import java.util.concurrent.TimeoutException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import snippetrunner.SnippetRunner;
import snippetrunner.TelecomStandIn;

@RunWith(RobolectricTestRunner.class)
public class ManagedCallsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private TelecomManagerSnippet snippet;

  @Before
  public void setUp() {
    shadowOf(context.getSystemService(TelecomManager.class))
        .setDefaultDialerPackage(context.getPackageName());
    shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
    snippet = new TelecomManagerSnippet();
  }

  @After
  public void endCalls() throws Exception {
    // Ending all calls after each test keeps the calls and in-call screens of one test from
    // reaching the next.
    runOffMainThread(snippet::telecomEndAllCalls);
  }

  private String place(String number, int videoState) throws Exception {
    // Returns the call id that the snippet gives back for the placed call.
    return callOffMainThread(() -> snippet.telecomPlaceCall(number, false, videoState, true));
  }

  private String ring(String number, int videoState, int properties, int capabilities)
      throws Exception {
    TelecomStandIn.ringIncomingCall(number, videoState, properties, capabilities);
    // Idling the main looper delivers the new call before the lookup by number, which would
    // otherwise not find it.
    shadowOf(Looper.getMainLooper()).idle();
    return snippet.getCallIdByPhoneNumber(number);
  }

  @Test
  public void placedCallsShowStateTypeAndScreenUntilEnded() throws Exception {
    String audio = place("5550101", VideoProfile.STATE_AUDIO_ONLY);
    String video = place("5550102", VideoProfile.STATE_BIDIRECTIONAL);
    assertEquals(audio, snippet.getCallIdByPhoneNumber("5550101"));
    assertEquals(Call.STATE_DIALING, snippet.telecomGetCallState(audio));
    assertEquals(1, snippet.telecomGetCallType(audio)); // legacy
    assertEquals(2, snippet.telecomGetCallType(video)); // ViLTE

    // Two calls were placed, but only one in-call screen is expected to be open.
    List<Activity> screens = SnippetRunner.getOpenActivities();
    assertEquals(1, screens.size());
    TextView message = screens.get(0).findViewById(R.id.myTextView);
    assertEquals(context.getString(R.string.ongoing_call_message), message.getText().toString());

    // An ended call still answers state and type queries: DISCONNECTED and type 0, rather than an
    // error.
    runOffMainThread(() -> snippet.telecomEndCall(audio));
    assertEquals(Call.STATE_DISCONNECTED, snippet.telecomGetCallState(audio));
    assertEquals(0, snippet.telecomGetCallType(audio)); // unknown
    // endCalls is called directly here so that the emptiness checks run only after every call is
    // gone.
    endCalls();
    assertTrue(InCallServiceImpl.getActiveCalls().isEmpty());
    assertTrue(SnippetRunner.getOpenActivities().isEmpty());
  }

  @Test
  public void acceptingRingingCallHoldsTheActiveOne() throws Exception {
    String first = ring("5550103", VideoProfile.STATE_AUDIO_ONLY, 0, 0);
    assertEquals(Call.STATE_RINGING, snippet.telecomGetCallState(first));
    runOffMainThread(() -> snippet.telecomAcceptRingingCall(first, 0));
    assertEquals(Call.STATE_ACTIVE, snippet.telecomGetCallState(first));

    // Accepting a second ringing call while the first is active is expected to put the first one
    // on hold.
    String second = ring("5550104", VideoProfile.STATE_AUDIO_ONLY, 0, 0);
    runOffMainThread(() -> snippet.telecomAcceptRingingCall(second, 0));
    assertEquals(Call.STATE_ACTIVE, snippet.telecomGetCallState(second));
    assertEquals(Call.STATE_HOLDING, snippet.telecomGetCallState(first));
  }

  @Test
  public void withheldNumberCallIsSkippedByNumberLookupAndReportsItsEnd() throws Exception {
    // A call with a null number is rung first, so any lookup by number has to pass over it.
    TelecomStandIn.ringIncomingCall(null, VideoProfile.STATE_AUDIO_ONLY, 0, 0);
    ring("5550111", VideoProfile.STATE_AUDIO_ONLY, 0, 0);
    // Looking up a number that no call has must walk past the withheld call and return null,
    // rather than fail on its null number.
    assertNull(InCallServiceImpl.getCallByPhoneNumber("5550112"));

    runOffMainThread(snippet::telecomEndAllCalls);
    // Waits up to 1000 ms for a call-state event whose phoneNumber is null, which can only come
    // from the withheld call.
    SnippetEvent ended =
        callOffMainThread(
            () ->
                WaitUtils.waitForSnippetEvent(
                    InCallServiceImpl.CALLBACK_ID,
                    InCallServiceImpl.CALL_STATE_CALLBACK_KEY,
                    1000,
                    event -> event.getData().getString("phoneNumber") == null,
                    "No state event of the withheld call"));
    assertEquals(Call.STATE_DISCONNECTED, ended.getData().getInt("state"));
  }

  @Test
  public void callTypeOrderIsVowifiThenVilteThenVolte() throws Exception {
    // The expected codes show the order of precedence. With PROPERTY_WIFI plus video the answer is
    // 4, although video alone gives 2, and an audio-only call with the 0x100 capability gives 3.
    int video = VideoProfile.STATE_BIDIRECTIONAL;
    int wifi = Call.Details.PROPERTY_WIFI;
    assertEquals(4, snippet.telecomGetCallType(ring("5550105", video, wifi, 0x200)));
    assertEquals(2, snippet.telecomGetCallType(ring("5550106", video, 0, 0x200)));
    assertEquals(3, snippet.telecomGetCallType(ring("5550107", 0, 0, 0x100)));
  }

  @Test
  public void audioMovesToSpeakerAndUnseenStateTimesOut() throws Exception {
    place("5550108", VideoProfile.STATE_AUDIO_ONLY);
    // Setting the route and waiting for it run together off the main thread, and the wait must end
    // once the speaker route is reported.
    runOffMainThread(
        () -> {
          snippet.telecomSetAudioState(CallAudioState.ROUTE_SPEAKER, CallEndpoint.TYPE_SPEAKER);
          snippet.waitForAudioState(CallAudioState.ROUTE_SPEAKER, CallEndpoint.TYPE_SPEAKER);
        });
    // Nothing routes the call to Bluetooth, so the same kind of wait is expected to end in a
    // TimeoutException.
    assertThrows(
        TimeoutException.class,
        () ->
            runOffMainThread(
                () ->
                    snippet.waitForAudioState(
                        CallAudioState.ROUTE_BLUETOOTH, CallEndpoint.TYPE_BLUETOOTH)));
  }

  @Test
  public void callAudioPlaysOnlyOnceAndOnlyDuringCall() throws Exception {
    AudioManagerSnippet audio = new AudioManagerSnippet();
    // With no call in progress, starting call audio throws IllegalStateException.
    assertThrows(IllegalStateException.class, audio::startCallAudio);
    place("5550109", VideoProfile.STATE_AUDIO_ONLY);
    audio.startCallAudio();
    // A second start while the clip is still playing throws as well.
    assertThrows(IllegalStateException.class, audio::startCallAudio);
    // After shutdown, starting again is expected to succeed, so shutdown must leave the snippet
    // ready to play the clip again.
    audio.shutdown();
    audio.startCallAudio();
    audio.stopCallAudio();
  }

  @Test
  public void callRpcsRefuseWithoutDefaultDialerOrCall() throws Exception {
    // Unknown call ids read as DISCONNECTED with type 0, while ending or accepting such an id
    // throws.
    assertEquals(Call.STATE_DISCONNECTED, snippet.telecomGetCallState("unknown"));
    assertEquals(0, snippet.telecomGetCallType("unknown"));
    assertThrows(Exception.class, () -> snippet.telecomEndCall("unknown"));
    assertThrows(Exception.class, () -> snippet.telecomAcceptRingingCall("unknown", 0));

    // Without the default dialer role, placing a call is refused with a message that says so, and
    // even reading a call's state throws.
    shadowOf(context.getSystemService(TelecomManager.class)).setDefaultDialerPackage(null);
    Exception refused =
        assertThrows(Exception.class, () -> snippet.telecomPlaceCall("5550110", false, 0, true));
    assertTrue(refused.getMessage().contains("not the default dialer"));
    assertThrows(Exception.class, () -> snippet.telecomGetCallState("unknown"));
    // Putting the role back means the After method runs with this app as the default dialer again.
    shadowOf(context.getSystemService(TelecomManager.class))
        .setDefaultDialerPackage(context.getPackageName());
  }
}
