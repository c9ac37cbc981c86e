/*
 * Reads telephony facts for a test client over RPC: the phone number of a SIM slot and whether the
 * device supports voice calls. Both managers are fetched once, from the instrumentation context
 * rather than the target context.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;
import com.google.android.mobly.snippet.rpc.RpcDefault;

/**
 * TelephonyManagerSnippet exposes partial functionality from the TelephonyManager class through
 * RPCs.
 */
public class TelephonyManagerSnippet implements Snippet {
  private final Context context;
  private final SubscriptionManager subscriptionManager;
  private final TelephonyManager telephonyManager;

  public TelephonyManagerSnippet() {
    context = InstrumentationRegistry.getInstrumentation().getContext();
    subscriptionManager = context.getSystemService(SubscriptionManager.class);
    telephonyManager = context.getSystemService(TelephonyManager.class);
  }

  @Rpc(
      description =
          "Gets the line 1 phone number, or optionally get phone number for the simSlot "
              + "(slot# start from 0, only valid for API level > 32)")
  public String telephonyGetPhoneNumber(@RpcDefault("0") Integer simSlot) {
    // Stays empty when no subscription is active in the requested slot.
    String phoneNumber = "";
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      phoneNumber =
          telephonyManager.getLine1Number();
    } else {
      SubscriptionInfo subscriptionInfo =
          subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlot);
      if (subscriptionInfo != null) {
        phoneNumber = subscriptionManager.getPhoneNumber(subscriptionInfo.getSubscriptionId());
      }
    }
    return phoneNumber;
  }

  @Rpc(description = "Returns whether the device is voice-capable")
  public boolean telephonyIsVoiceCapable() {
    // Returns false when the manager is missing or the query throws UnsupportedOperationException.
    try {
      if (telephonyManager == null) return false;
      return  telephonyManager.isVoiceCapable();
    } catch (UnsupportedOperationException e) {
      return false;
    }
  }
}
