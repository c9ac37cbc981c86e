/*
 * Checks how PhoneAccountSnippet registers and unregisters the test account and the self-managed
 * accounts against Robolectric's TelecomManager shadow, and the order in which its calls must be
 * made. It also covers how the snippet decides whether the default outgoing account is SIM based.
 */
package com.google.snippet.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccountSnippetTest {
  private final TelecomManager telecomManager =
      RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
  private final PhoneAccountSnippet snippet = new PhoneAccountSnippet();

  @Test
  public void testAccountInOrder() throws Exception {
    // Reading the account info before registering throws, and so does registering twice, so
    // registration must come first and happen only once.
    assertThrows(Exception.class, snippet::getTestPhoneAccountInfo);
    snippet.registerTestPhoneAccount();
    assertThrows(Exception.class, snippet::registerTestPhoneAccount);

    JSONObject info = snippet.getTestPhoneAccountInfo();
    assertEquals(
        "com.google.snippet.telecom/com.google.snippet.telecom.ManagedConnectionService",
        info.getString("componentName"));
    assertEquals("test", info.getString("id"));
    // A freshly registered test account is not enabled until the shadow enables it.
    assertFalse(snippet.isTestPhoneAccountEnabled());
    shadowOf(telecomManager).enablePhoneAccount(PhoneAccountUtils.TEST_PHONE_ACCOUNT_HANDLE, true);
    assertTrue(snippet.isTestPhoneAccountEnabled());

    // shutdown unregisters the test account, and registering it again afterwards must succeed.
    snippet.shutdown();
    assertEquals(null, telecomManager.getPhoneAccount(PhoneAccountUtils.TEST_PHONE_ACCOUNT_HANDLE));
    assertFalse(snippet.isTestPhoneAccountEnabled());
    snippet.registerTestPhoneAccount();
  }

  @Test
  public void selfManagedAccountsEnabledOnRegister() throws Exception {
    assertFalse(snippet.isSelfManagedTestAccountEnabled());
    snippet.registerSelfManagedAccount();
    // Unlike the test account, the self-managed account is expected to be enabled as soon as it is
    // registered.
    assertTrue(snippet.isSelfManagedTestAccountEnabled());
    assertThrows(Exception.class, snippet::registerSelfManagedAccount);
    // unregisterPhoneAccounts is expected to remove the second self-managed account as well.
    snippet.unregisterPhoneAccounts();
    assertEquals(
        null,
        telecomManager.getPhoneAccount(PhoneAccountUtils.TEST_SELF_MANAGED_PHONE_ACCOUNT_HANDLE_2));
  }

  @Test
  public void defaultOutgoingAccountSimBased() {
    // With no default outgoing account set, the answer is false.
    assertFalse(snippet.isDefaultOutgoingAccountSimBased());
    ShadowTelecomManager telecom = shadowOf(telecomManager);
    ComponentName component = new ComponentName("com.android.phone", "Sim");
    // Both accounts share a component and the SIM subscription capability, yet only id "1" is
    // expected to count as SIM based, so the snippet must look at the id as well.
    for (String id : new String[] {"1", "E"}) {
      PhoneAccountHandle handle = new PhoneAccountHandle(component, id);
      telecomManager.registerPhoneAccount(
          PhoneAccount.builder(handle, "SIM")
              .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
              .build());
      telecom.setDefaultOutgoingPhoneAccount("tel", handle);
      assertEquals(id.equals("1"), snippet.isDefaultOutgoingAccountSimBased());
    }
  }
}
