/*
 * Drives the audio, keyguard, power and telephony snippets against Robolectric's shadow system
 * services. Each test sets state on a shadow obtained from the application context and then checks
 * that a snippet reads the same state back. The last test also removes the telephony service from
 * the base context to show how the snippet answers when that service is absent.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class DeviceSnippetsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void ringerModeAndVolumes() {
    AudioManagerSnippet snippet = new AudioManagerSnippet();
    snippet.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, snippet.getRingerMode());

    // One below the maximum checks that a set ring volume is read back exactly rather than pinned
    // to the ceiling.
    snippet.setRingVolume(snippet.getMaxRingVolume() - 1);
    assertEquals(snippet.getMaxRingVolume() - 1, snippet.getRingVolume());

    snippet.setVoiceCallVolume(snippet.getMaxVoiceCallVolume());
    assertEquals(snippet.getMaxVoiceCallVolume(), snippet.getVoiceCallVolume());
    // Going from the maximum down to 1 checks that a lower voice-call volume is kept as well, not
    // only the largest.
    snippet.setVoiceCallVolume(1);
    assertEquals(1, snippet.getVoiceCallVolume());
  }

  @Test
  public void keyguardAndPower() {
    // The snippet constructed afterwards must see the locked state through this same
    // KeyguardManager shadow.
    shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
    assertTrue(new KeyguardManagerSnippet().keyguardIsDeviceLocked());

    shadowOf(context.getSystemService(PowerManager.class)).turnScreenOn(false);
    assertFalse(new PowerManagerSnippet().powerIsInteractive());
  }

  @Test
  public void phoneNumberOfSlotOrEmpty() {
    ShadowSubscriptionManager subscriptions =
        shadowOf(context.getSystemService(SubscriptionManager.class));
    // The subscription has id 7 and sits in SIM slot 1, and the number is stored against id 7, so
    // the snippet has to map the slot to the subscription id to find it.
    subscriptions.setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
    subscriptions.setPhoneNumber(7, "5550100");
    TelephonyManagerSnippet snippet = new TelephonyManagerSnippet();
    assertEquals("5550100", snippet.telephonyGetPhoneNumber(1));
    // Slot 0 has no active subscription, and the snippet answers with an empty string rather than
    // throwing.
    assertEquals("", snippet.telephonyGetPhoneNumber(0));
  }

  @Test
  public void voiceCapableIsFalseWithoutTelephony() {
    shadowOf(context.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
    assertTrue(new TelephonyManagerSnippet().telephonyIsVoiceCapable());

    ShadowContextImpl contextImpl =
        Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
    // Once the telephony service is removed, the snippet must report false even though the shadow
    // was earlier set to voice capable.
    contextImpl.removeSystemService(Context.TELEPHONY_SERVICE);
    assertFalse(new TelephonyManagerSnippet().telephonyIsVoiceCapable());
  }
}
