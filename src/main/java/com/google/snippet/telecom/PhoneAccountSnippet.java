/*
 * Exposes RPCs that register, query and unregister a fixed test phone account and a pair of
 * self-managed test accounts through the platform TelecomManager. Each register call stores the
 * handle it used in a field. That field both blocks a second registration and tells the query and
 * unregister calls which account to act on. Each register call polls until Telecom returns the new
 * account or a three-second limit passes. The account definitions and JSON conversion come from
 * PhoneAccountUtils, and shutdown unregisters whatever is still recorded.
 */
package com.google.snippet.telecom;

import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.mobly.snippet.Snippet;
import com.google.android.mobly.snippet.rpc.Rpc;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/** Snippet helps with PhoneAccount operations. */
public class PhoneAccountSnippet implements Snippet {

  private final Context context;
  private final TelecomManager telecomManager;

  /**
   * Null means no test account is recorded; it is set by registerTestPhoneAccount before the
   * platform call and cleared only by unregisterPhoneAccounts.
   */
  private PhoneAccountHandle phoneAccountHandle;
  /**
   * The two self-managed handles are set together by registerSelfManagedAccount and cleared by
   * unregisterPhoneAccounts.
   */
  private PhoneAccountHandle selfManagedPhoneAccountHandle;
  private PhoneAccountHandle selfManagedPhoneAccountHandle2;

  /**
   * Upper bound for the polling in both register calls, passed to WaitUtils as 3000 milliseconds.
   */
  private static final Duration PHONE_ACCOUNT_REGISTER_TIMEOUT = Duration.ofSeconds(3);

  /**
   * Handle id that isDefaultOutgoingAccountSimBased rejects even when the account has the SIM
   * subscription capability.
   */
  private static final String EMERGENCY_HANDLE_ID = "E";

  public PhoneAccountSnippet() {
    phoneAccountHandle = null;
    selfManagedPhoneAccountHandle = null;
    selfManagedPhoneAccountHandle2 = null;
    context = InstrumentationRegistry.getInstrumentation().getContext();
    telecomManager = context.getSystemService(TelecomManager.class);
  }

  @Rpc(description = "Returns the address, component name, and id of the phone account.")
  public JSONObject getTestPhoneAccountInfo() throws JSONException, PhoneAccountSnippetException {
    // Only the recorded handle is checked here; PhoneAccountUtils builds the JSON from that handle
    // and whatever Telecom currently returns for it.
    if (phoneAccountHandle == null) {
      throw new PhoneAccountSnippetException("PhoneAccount is not initialized");
    }
    return PhoneAccountUtils.convertPhoneAccountToJsonObject(phoneAccountHandle);
  }

  @Rpc(description = "Returns true if the test phone account is enabled, false otherwise.")
  public boolean isTestPhoneAccountEnabled() {
    if (phoneAccountHandle == null) {
      return false;
    }
    // A recorded handle may no longer be known to Telecom, so a null lookup gives false rather
    // than an exception.
    PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
    return phoneAccount != null && phoneAccount.isEnabled();
  }

  @Rpc(description = "Registers the test phone account.")
  public void registerTestPhoneAccount() throws PhoneAccountSnippetException, TimeoutException {
    // Refuses a second registration until unregisterPhoneAccounts has cleared the field.
    if (phoneAccountHandle != null) {
      throw new PhoneAccountSnippetException(
          "PhoneAccount is already registered, "
              + "please unregister the existing PhoneAccount first before registering a new one.");
    }
    // The field is set before registering, so if the wait below times out the handle stays
    // recorded and a later unregister still removes the account.
    phoneAccountHandle = PhoneAccountUtils.TEST_PHONE_ACCOUNT_HANDLE;
    telecomManager.registerPhoneAccount(PhoneAccountUtils.TEST_PHONE_ACCOUNT);
    // Polls until Telecom returns the account, and throws TimeoutException if it has not appeared
    // after 3000 ms.
    WaitUtils.waitUntilTrue(
        () -> telecomManager.getPhoneAccount(phoneAccountHandle) != null,
        PHONE_ACCOUNT_REGISTER_TIMEOUT.toMillis(),
        "Timed out waiting for phone account to be registered.");
  }

  @Rpc(description = "Registers the self-managed phone account.")
  public void registerSelfManagedAccount() throws PhoneAccountSnippetException, TimeoutException {
    // Either recorded handle blocks the call, because both accounts are always registered and
    // cleared as a pair.
    if (selfManagedPhoneAccountHandle != null || selfManagedPhoneAccountHandle2 != null) {
      throw new PhoneAccountSnippetException(
          "PhoneAccount is already registered, "
              + "please unregister the existing PhoneAccount first before registering a new one.");
    }
    selfManagedPhoneAccountHandle = PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE;
    telecomManager.registerPhoneAccount(PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT);

    // The second account is bound to a different connection service component and, unlike the
    // first, carries no extras bundle.
    selfManagedPhoneAccountHandle2 = PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE_2;
    telecomManager.registerPhoneAccount(PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_2);
    // Waits until both accounts are visible; if either is still missing after 3000 ms the call
    // throws and both handles stay recorded.
    WaitUtils.waitUntilTrue(
        () ->
            telecomManager.getPhoneAccount(selfManagedPhoneAccountHandle) != null
                && telecomManager.getPhoneAccount(selfManagedPhoneAccountHandle2) != null,
        PHONE_ACCOUNT_REGISTER_TIMEOUT.toMillis(),
        "Timed out waiting for phone account to be registered.");
  }

  @Rpc(description = "Returns true if the self-managed phone account is enabled, false otherwise.")
  public boolean isSelfManagedTestAccountEnabled() {
    // Only the first self-managed account is inspected, and it must also still report the
    // self-managed capability.
    if (selfManagedPhoneAccountHandle == null) {
      return false;
    }
    PhoneAccount account = telecomManager.getPhoneAccount(selfManagedPhoneAccountHandle);
    return account != null
        && account.isEnabled()
        && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
  }

  @Rpc(
      description =
          "Returns true if the default outgoing phone account for tel scheme is SIM based, "
              + "false otherwise.")
  public boolean isDefaultOutgoingAccountSimBased() {
    // Looks up the default outgoing account for the tel scheme; the result is true only if that
    // account exists, has the SIM subscription capability and its handle id is not "E".
    PhoneAccountHandle handle = telecomManager.getDefaultOutgoingPhoneAccount("tel");
    PhoneAccount account = telecomManager.getPhoneAccount(handle);
    return account != null
        && account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
        && !handle.getId().equals(EMERGENCY_HANDLE_ID);
  }

  @Rpc(description = "Unregisters the phone account.")
  public void unregisterPhoneAccounts() {
    // Each handle is unregistered and cleared on its own, so a second call, or a call with nothing
    // registered, does nothing.
    if (phoneAccountHandle != null) {
      telecomManager.unregisterPhoneAccount(phoneAccountHandle);
      phoneAccountHandle = null;
    }
    if (selfManagedPhoneAccountHandle != null) {
      telecomManager.unregisterPhoneAccount(selfManagedPhoneAccountHandle);
      selfManagedPhoneAccountHandle = null;
    }
    if (selfManagedPhoneAccountHandle2 != null) {
      telecomManager.unregisterPhoneAccount(selfManagedPhoneAccountHandle2);
      selfManagedPhoneAccountHandle2 = null;
    }
  }

  @Override
  public void shutdown() {
    // Removes any accounts registered during the session when the snippet ends.
    unregisterPhoneAccounts();
  }

  /**
   * Checked exception for a wrong RPC order, such as querying before registering or registering
   * twice.
   */
  private static class PhoneAccountSnippetException extends Exception {
    PhoneAccountSnippetException(String msg) {
      super(msg);
    }
  }
}
