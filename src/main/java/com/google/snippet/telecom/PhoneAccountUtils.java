/*
 * Holds the fixed PhoneAccount definitions the snippets register and turns accounts into JSON for
 * RPC replies. All constants are built once when the class loads, in textual order. The
 * instrumentation context and TelecomManager come first, then handles that pair an id with a
 * connection service component, then the accounts built from those handles. The conversion helpers
 * write a handle's component and id, plus the account's subscription address, into a JSONObject.
 * The cleanup helper disconnects live connections on both connection services, then unregisters
 * the two self-managed accounts.
 */
package com.google.snippet.telecom;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONException;
import org.json.JSONObject;

final class PhoneAccountUtils {

  /**
   * Every handle below uses this context, so it must be declared first; static initializers run
   * top to bottom.
   */
  private static final Context context =
      InstrumentationRegistry.getInstrumentation().getContext();

  private static final TelecomManager telecomManager =
      context.getSystemService(TelecomManager.class);

  public static final String TEST_PHONE_ACCOUNT_LABEL = "Telecom Mobly Snippet";
  public static final String TEST_PHONE_ACCOUNT_ID = "test";
  public static final Uri TEST_PHONE_ACCOUNT_ADDRESS = Uri.parse("sip:test@android.com");
  /**
   * Telecom identifies the account by this component and id pair, here ManagedConnectionService
   * with id "test".
   */
  public static final PhoneAccountHandle TEST_PHONE_ACCOUNT_HANDLE =
      new PhoneAccountHandle(
          new ComponentName(context, ManagedConnectionService.class), TEST_PHONE_ACCOUNT_ID);
  /**
   * Registered as a plain call provider with a SIP address.
   */
  public static final PhoneAccount TEST_PHONE_ACCOUNT =
      new PhoneAccount.Builder(TEST_PHONE_ACCOUNT_HANDLE, TEST_PHONE_ACCOUNT_LABEL)
          .setAddress(TEST_PHONE_ACCOUNT_ADDRESS)
          .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
          .build();

  public static final String TEST_SELF_MANAGED_PHONE_ACCOUNT_LABEL = "Telecom Mobly Snippet";
  public static final String TEST_SELF_MANAGED_PHONE_ACCOUNT_ID = "selfMgdTest";
  public static final String TEST_SELF_MANAGED_PHONE_ACCOUNT2_LABEL = "Telecom Mobly Snippet 2";
  public static final String TEST_SELF_MANAGED_PHONE_ACCOUNT2_ID = "selfMgdTest2";
  public static final Bundle TEST_SELF_MANAGED_PHONE_ACCOUNT_EXTRA = new Bundle();

  static {
    // This block sits above the account definition because static initializers run in order, so
    // the extra is already in the Bundle when TEST_SELF_MANAGED_PHONE_ACCOUNT is built with
    // setExtras.
    TEST_SELF_MANAGED_PHONE_ACCOUNT_EXTRA.putBoolean(
        PhoneAccount.EXTRA_ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE, true);
  }

  public static final Uri TEST_SELF_MANAGED_PHONE_ACCOUNT_ADDRESS =
      Uri.parse("sip:sekf@android.com");
  /**
   * Uses the same ManagedConnectionService component as the test account and differs only by id.
   */
  public static final PhoneAccountHandle TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE =
      new PhoneAccountHandle(
          new ComponentName(context, ManagedConnectionService.class),
          TEST_SELF_MANAGED_PHONE_ACCOUNT_ID);
  public static final PhoneAccount TEST_SELF_MANAGED_PHONE_ACCOUNT =
      new PhoneAccount.Builder(
              TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE, TEST_SELF_MANAGED_PHONE_ACCOUNT_LABEL)
          .setAddress(TEST_SELF_MANAGED_PHONE_ACCOUNT_ADDRESS)
          .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
          .setExtras(TEST_SELF_MANAGED_PHONE_ACCOUNT_EXTRA)
          .build();

  /**
   * Bound to SelfManagedConnectionService instead, so the two self-managed accounts belong to
   * different services.
   */
  public static final PhoneAccountHandle TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE_2 =
      new PhoneAccountHandle(
          new ComponentName(context, SelfManagedConnectionService.class),
          TEST_SELF_MANAGED_PHONE_ACCOUNT2_ID);

  /**
   * Reuses the first self-managed account's address and sets no extras.
   */
  public static final PhoneAccount TEST_SELF_MANAGED_PHONE_ACCOUNT_2 =
      new PhoneAccount.Builder(
              TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE_2, TEST_SELF_MANAGED_PHONE_ACCOUNT2_LABEL)
          .setAddress(TEST_SELF_MANAGED_PHONE_ACCOUNT_ADDRESS)
          .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
          .build();

  /**
   * The handle fields come from the argument, but the subscription address comes from the account
   * Telecom currently has registered for that handle.
   */
  public static final JSONObject convertPhoneAccountToJsonObject(PhoneAccountHandle handle)
      throws JSONException {
    JSONObject result = new JSONObject();
    appendPhoneAccountHandleInfo(result, handle);
    PhoneAccount account = telecomManager.getPhoneAccount(handle);
    appendPhoneAccountInfo(result, account);
    return result;
  }

  /**
   * Reads both the handle and the address from the given account without asking Telecom.
   */
  public static final JSONObject convertPhoneAccountToJsonObject(PhoneAccount account)
      throws JSONException {
    JSONObject result = new JSONObject();
    PhoneAccountHandle handle = account.getAccountHandle();
    appendPhoneAccountHandleInfo(result, handle);
    appendPhoneAccountInfo(result, account);
    return result;
  }

  public static void cleanupConnectionServices() {
    // Disconnect the existing connections before unregistering the phone accounts.
    SelfManagedConnectionService selfConnSvr = SelfManagedConnectionService.getConnectionService();
    // getConnectionService can return null, so each service is checked before its connections are
    // disconnected.
    if (selfConnSvr != null) {
      selfConnSvr.getConnections().stream().forEach(c -> c.onDisconnect());
    }
    ManagedConnectionService connSvr = ManagedConnectionService.getConnectionService();
    if (connSvr != null) {
      connSvr.getConnections().stream().forEach(c -> c.onDisconnect());
    }

    // TEST_PHONE_ACCOUNT is not unregistered here.
    telecomManager.unregisterPhoneAccount(PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE);
    telecomManager.unregisterPhoneAccount(
        PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE_2);
  }

  public static void appendPhoneAccountHandleInfo(
      JSONObject target, PhoneAccountHandle handle) throws JSONException {

    ComponentName componentName = handle.getComponentName();
    // Written as package/class; for example, package p and class p.C give "p/p.C".
    target.put("componentName", componentName.getPackageName() + "/" + componentName.getClassName());
    target.put("id", handle.getId());
  }

  public static void appendPhoneAccountInfo(JSONObject target, PhoneAccount account)
      throws JSONException {

    Uri subAddr = account.getSubscriptionAddress();
    // org.json drops a key that is put with a null value, so an account with no subscription
    // address yields JSON without a subscriptionAddress key.
    target.put("subscriptionAddress", (subAddr == null) ? null : subAddr.toString());
  }

  private PhoneAccountUtils() {}
}
