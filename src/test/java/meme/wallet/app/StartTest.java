/*
 * Starts the app under ConsoleHost and checks that MainActivity's bridge holds all six plugins.
 * UrgentAlert must report its channel present and permission granted, and UrgentAlerts.appVisible
 * must follow the activity's pause and resume.
 */
package meme.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import meme.wallet.host.ConsoleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void bridgeComesUpWithThePluginsAndTracksTheForeground() throws Exception {
    ConsoleHost host = new ConsoleHost().start();
    Bridge bridge = ((MainActivity) host.top()).getBridge();
    for (String plugin : new String[] {"BiometricVault", "PhotoSaver", "SecureStore", "AgentView", "UrgentAlert", "PushNotifications"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    JSONObject status = host.call("UrgentAlert.status", "{}");
    assertTrue(status.getBoolean("success"));
    assertTrue(status.getJSONObject("data").getJSONObject("channel").getBoolean("exists"));
    assertEquals("granted", status.getJSONObject("data").getString("permission"));

    // appVisible is a static flag, so the test reads it from the class directly rather than
    // through a plugin call.
    assertTrue(UrgentAlerts.appVisible);
    host.command("pause");
    assertFalse(UrgentAlerts.appVisible);
    host.command("resume");
    assertTrue(UrgentAlerts.appVisible);
  }
}
