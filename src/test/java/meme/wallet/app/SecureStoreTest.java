/*
 * Exercises SecureStore's get, set and remove on keys written as a name or as name@scope. It also
 * covers what happens once the device key behind the stored values is deleted. The remove-wallet
 * confirmation is checked too: its answer stays pending until a dialog button is tapped.
 */
package meme.wallet.app;

import static meme.wallet.host.ConsoleHost.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.KeyStore;
import java.util.List;

import meme.wallet.host.ConsoleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  private final ConsoleHost host = new ConsoleHost().start();

  private String get(String key) throws Exception {
    // A null fallback makes an absent value come back as null rather than "".
    return host.call("SecureStore.get", "{'key':'" + key + "'}").getJSONObject("data").optString("value", null);
  }

  @Test
  public void setGetAndRemoveAnEntry() throws Exception {
    assertEquals("", code(host.call("SecureStore.set", "{'key':'dm-key@abc1','value':'v1'}")));
    assertEquals("v1", get("dm-key@abc1"));
    assertEquals("", code(host.call("SecureStore.remove", "{'key':'dm-key@abc1'}")));
    assertNull(get("dm-key@abc1"));
  }

  @Test
  public void namesScopesAndEntriesThatNoLongerDecrypt() throws Exception {
    // Each of these answers INVALID: "nope", a scope with upper case, the scope "default", the
    // empty scope in "chat-key@", and a second @.
    for (String key : new String[] {"nope", "dm-key@AB", "dm-key@default", "chat-key@", "dm-key@abc1@x"}) {
      assertEquals(key, "INVALID", code(host.call("SecureStore.get", "{'key':'" + key + "'}")));
    }
    host.call("SecureStore.set", "{'key':'dm-key@abc1','value':'one'}");
    host.call("SecureStore.set", "{'key':'dm-key@abc2','value':'two'}");
    host.call("SecureStore.set", "{'key':'dm-key','value':'bare'}");
    assertEquals("one", get("dm-key@abc1"));
    assertEquals("two", get("dm-key@abc2"));

    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    // Deleting the keystore alias leaves the stored ciphertext with no key to decrypt it.
    keys.deleteEntry("meme.wallet.app.device");
    // get then gives no value and drops the entry from the preferences file of the same name. A
    // later set works again, under a new key.
    assertNull(get("dm-key"));
    assertFalse(RuntimeEnvironment.getApplication()
        .getSharedPreferences("meme.wallet.app.device", Context.MODE_PRIVATE).contains("dm-key"));
    host.call("SecureStore.set", "{'key':'dm-key','value':'again'}");
    assertEquals("again", get("dm-key"));
  }

  @Test
  public void removeWalletResolvesOnlyOnRemove() throws Exception {
    // Null means the call is pending while the dialog shows.
    assertNull(host.call("SecureStore.confirmRemoveWallet",
        "{'address':'0x1234567890abcdef1234567890ABCDEF12345678','lang':'en'}"));
    List<String> screen = host.command("screen");
    assertTrue(screen.toString(), screen.contains("text: Remove this wallet from this phone?"));
    // The address is shortened to its first six and last four characters: 0x1234567890…12345678
    // shows as 0x1234…5678.
    assertTrue(screen.toString(), screen.get(1).startsWith("text: 0x1234…5678\n\n"));
    // A second confirm while one is open answers BUSY at once, without replacing the dialog.
    assertEquals("BUSY", code(host.call("SecureStore.confirmRemoveWallet", "{}")));
    assertTrue(host.tap("Remove"));
    assertEquals("", code(host.latest("SecureStore.confirmRemoveWallet")));

    assertNull(host.call("SecureStore.confirmRemoveWallet", "{'address':'0x1234','lang':'zh-CN'}"));
    screen = host.command("screen");
    assertEquals("text: 从这台手机删除钱包？", screen.get(0));
    assertTrue(screen.toString(), screen.get(1).startsWith("text: 删除后"));
    assertTrue(host.tap("取消"));
    // Tapping 取消 settles the pending call as CANCELLED, as the first call was settled as success
    // by Remove.
    assertEquals("CANCELLED", code(host.latest("SecureStore.confirmRemoveWallet")));
  }
}
