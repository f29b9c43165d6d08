/*
 * Checks BiometricVault's store, retrieve, status and clear through ConsoleHost, with console
 * commands playing the fingerprint sensor. A call that needs a finger stays pending, giving a null
 * answer, until the finger command accepts or cancels the prompt. Its answer is then read as the
 * latest message for that method.
 */
package meme.wallet.app;

import static meme.wallet.host.ConsoleHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import meme.wallet.host.ConsoleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricVaultTest {
  private final ConsoleHost host = new ConsoleHost().start();

  /**
   * The null check proves the call is waiting on a prompt. Then "ok" or "cancel" settles it, and
   * latest returns that answer. For example, afterFinger("BiometricVault.retrieve", "{}", "ok")
   * yields data.password.
   */
  private JSONObject afterFinger(String target, String options, String finger) throws Exception {
    assertNull(host.call(target, options));
    host.command("finger " + finger);
    return host.latest(target);
  }

  @Test
  public void storesAndRetrievesThePasswordBehindTheFingerprint() throws Exception {
    // ConsoleHost.start empties the keystore, so nothing is enabled before the first store.
    assertFalse(host.call("BiometricVault.status", "{}").getJSONObject("data").getBoolean("enabled"));
    assertTrue(afterFinger("BiometricVault.store", "{'password':'pw-1'}", "ok").getJSONObject("data").getBoolean("enabled"));
    JSONObject status = host.call("BiometricVault.status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("available") && status.getBoolean("enabled"));
    assertEquals("pw-1", afterFinger("BiometricVault.retrieve", "{}", "ok").getJSONObject("data").getString("password"));
  }

  @Test
  public void clearDisablesTheSlot() throws Exception {
    afterFinger("BiometricVault.store", "{'password':'pw-1'}", "ok");
    assertFalse(host.call("BiometricVault.clear", "{}").getJSONObject("data").getBoolean("enabled"));
    assertFalse(host.call("BiometricVault.status", "{}").getJSONObject("data").getBoolean("enabled"));
    assertEquals("NOT_FOUND", code(host.call("BiometricVault.retrieve", "{}")));
  }

  @Test
  public void rejectsAndKeepsSlotsApart() throws Exception {
    // These two answer at once, without a prompt: an empty password gives INVALID, and a retrieve
    // with nothing stored gives NOT_FOUND.
    assertEquals("INVALID", code(host.call("BiometricVault.store", "{'password':''}")));
    assertEquals("NOT_FOUND", code(host.call("BiometricVault.retrieve", "{}")));
    assertEquals("CANCELLED", code(afterFinger("BiometricVault.store", "{'password':'pw-1'}", "cancel")));

    afterFinger("BiometricVault.store", "{'password':'pw-1'}", "ok");
    // Slots are separate: "abc" gets pw-2 while the default slot keeps pw-1.
    afterFinger("BiometricVault.store", "{'password':'pw-2','slot':'abc'}", "ok");
    assertEquals("pw-2", afterFinger("BiometricVault.retrieve", "{'slot':'abc'}", "ok").getJSONObject("data").getString("password"));
    // "Bad!" is not rejected; it reads the default slot's pw-1, so an unusable slot name falls
    // back to the default.
    assertEquals("pw-1", afterFinger("BiometricVault.retrieve", "{'slot':'Bad!'}", "ok").getJSONObject("data").getString("password"));
    assertEquals("CANCELLED", code(afterFinger("BiometricVault.retrieve", "{}", "cancel")));
    // After a cancelled retrieve and then a cancelled store, the default slot reads as disabled
    // and answers NOT_FOUND.
    assertEquals("CANCELLED", code(afterFinger("BiometricVault.store", "{'password':'pw-3'}", "cancel")));
    assertFalse(host.call("BiometricVault.status", "{}").getJSONObject("data").getBoolean("enabled"));
    assertEquals("NOT_FOUND", code(host.call("BiometricVault.retrieve", "{}")));

    // With no biometric enrolled, status reports unavailable and store answers UNAVAILABLE at
    // once, without a prompt.
    host.finger("none");
    assertFalse(host.call("BiometricVault.status", "{}").getJSONObject("data").getBoolean("available"));
    assertEquals("UNAVAILABLE", code(host.call("BiometricVault.store", "{'password':'pw-3'}")));
  }
}
