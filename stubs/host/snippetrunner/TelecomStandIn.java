/*
 * Stand-in for Android's Telecom system service, as a Robolectric shadow of TelecomManager named
 * in robolectric.properties, so that the start and the tests both use it. It follows one plain rule
 * set: self-managed and transactional accounts are enabled when registered, while a call-provider
 * account stays disabled until enabled.
 */
package snippetrunner;

import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(value = TelecomManager.class, isInAndroidSdk = false)
public class TelecomStandIn extends ShadowTelecomManager {
  @Implementation
  @Override
  protected void registerPhoneAccount(PhoneAccount account) {
    super.registerPhoneAccount(account);
    if (account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        || account.hasCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS)) {
      enablePhoneAccount(account.getAccountHandle(), true);
    }
  }
}
