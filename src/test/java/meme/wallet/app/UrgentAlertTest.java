/*
 * Sends pushes through ConsoleHost's push-server imitation and checks which ones UrgentAlerts
 * posts and how each looks. It also checks what the tap and acknowledge actions deliver to the
 * page, and the delivered, clear, setLabels and openSettings calls. Notifications are found by
 * tag: urgent:<eventId> for a usable event id, urgent:all otherwise.
 */
package meme.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import meme.wallet.host.ConsoleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrgentAlertTest {
  private final ConsoleHost host = new ConsoleHost().start();

  /**
   * The urgent field is a JSON string inside the data map. The helper returns the notification
   * posted under tag, or null when none was posted.
   */
  private Notification push(String urgent, String tag) throws Exception {
    host.push(new JSONObject().put("title", "价格预警").put("body", "波动超过 20%").put("urgent", urgent));
    StatusBarNotification posted = host.notification(tag);
    return posted == null ? null : posted.getNotification();
  }

  private static boolean insistent(Notification n) {
    return (n.flags & Notification.FLAG_INSISTENT) != 0;
  }

  @Test
  public void anUrgentDataPushInTheBackgroundRingsOn() throws Exception {
    // The push arrives while MainActivity is paused.
    host.command("pause");
    Notification n = push("{'alarm':true,'eventId':'e1'}", "urgent:e1");
    assertEquals(UrgentAlerts.CHANNEL, n.getChannelId());
    assertEquals("价格预警", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // With no setLabels call, the action title comes from the app's resources.
    assertEquals("知道了", n.actions[0].title.toString());
    assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    // alarm true makes the notification insistent, so its sound repeats until it is handled.
    assertTrue(insistent(n));
  }

  @Test
  public void tappingOrAcknowledgingReachesThePage() throws Exception {
    // The listener registration stays pending (null); each later event arrives as a message under
    // its callback, which latest finds.
    assertNull(host.call("PushNotifications.addListener", "{'eventName':'pushNotificationActionPerformed'}"));
    host.command("pause");
    push("{'alarm':true,'eventId':'e1'}", "urgent:e1");
    // The acknowledge action sends ox4_action URGENT_ACK in the notification data to the page and
    // brings the app back to the foreground.
    assertTrue(host.fire("ack", "urgent:e1"));
    JSONObject action = host.latest("PushNotifications.addListener").getJSONObject("data");
    assertEquals("URGENT_ACK", action.getJSONObject("notification").getJSONObject("data").getString("ox4_action"));
    assertTrue(UrgentAlerts.appVisible);
    // Emptying page makes latest see only the tap's event.
    host.page.clear();
    assertTrue(host.fire("open", "urgent:e1"));
    action = host.latest("PushNotifications.addListener").getJSONObject("data");
    assertEquals("tap", action.getString("actionId"));
    // A plain tap arrives as actionId "tap" with no ox4_action.
    assertFalse(action.getJSONObject("notification").getJSONObject("data").has("ox4_action"));
  }

  @Test
  public void onlyDataOnlyAlarmsPostAndLabelsOverrideTheResources() throws Exception {
    // None of these three posts anything: urgent together with a notification part, alarm false
    // under another category, and a push with no urgent field. The count of zero below proves it.
    host.push(new JSONObject("{'urgent':'{\"alarm\":true}','notification':{'title':'t','body':'b'}}"));
    push("{'alarm':false,'category':'OTHER'}", "urgent:all");
    host.push(new JSONObject("{'title':'普通','body':'x'}"));
    assertEquals(0, RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications().length);

    // The empty channelDescription keeps the resource description, as the last assertion shows,
    // while the other labels replace their resources.
    assertTrue(host.call("UrgentAlert.setLabels", "{'channel':'告警','ack':'收到','drill':'测试演练','channelDescription':''}").getBoolean("success"));
    // Category URGENT_ALERT posts without alarm. drill shows the drill label as sub text, and the
    // notification is not insistent.
    Notification n = push("{'category':'URGENT_ALERT','eventId':'e2','drill':true}", "urgent:e2");
    assertEquals("测试演练", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals("收到", n.actions[0].title.toString());
    assertFalse(insistent(n));
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    assertEquals("告警", nm.getNotificationChannel(UrgentAlerts.CHANNEL).getName().toString());
    assertEquals("价格与安全方面需要立即处理的提醒", nm.getNotificationChannel(UrgentAlerts.CHANNEL).getDescription());
  }

  @Test
  public void deliveredAndClearCoverEachEventAndTheRest() throws Exception {
    push("{'alarm':true,'eventId':'e1'}", "urgent:e1");
    // The same event id replaces the first notification under urgent:e1, so that entry is the
    // drill one.
    push("{'alarm':true,'eventId':'e1','drill':true}", "urgent:e1");
    // An unusable id and a null id both land on urgent:all. That leaves two notifications: e1
    // marked drill with its id, and urgent:all with a null id and no drill.
    push("{'alarm':true,'eventId':'bad id!'}", "urgent:all");
    push("{'alarm':true,'eventId':null}", "urgent:all");
    JSONArray delivered = host.call("UrgentAlert.delivered", "{}").getJSONObject("data").getJSONArray("notifications");
    assertEquals(2, delivered.length());
    for (int i = 0; i < 2; i++) {
      JSONObject item = delivered.getJSONObject(i);
      assertEquals(item.isNull("eventId"), !item.getBoolean("drill"));
    }
    // Clearing e1 removes 1, then 0 once it is gone. Clearing with no id then removes everything
    // left: e3 and the urgent:all one, giving 2.
    assertEquals(1, host.call("UrgentAlert.clear", "{'eventId':'e1'}").getJSONObject("data").getInt("removed"));
    assertEquals(0, host.call("UrgentAlert.clear", "{'eventId':'e1'}").getJSONObject("data").getInt("removed"));
    push("{'alarm':true,'eventId':'e3'}", "urgent:e3");
    assertEquals(2, host.call("UrgentAlert.clear", "{}").getJSONObject("data").getInt("removed"));
  }

  @Test
  public void openSettingsOpensTheChannelOrAppPageAndFallsBackToAppDetails() throws Exception {
    // Robolectric by default records started intents without checking that they resolve. Both
    // settings intents therefore reach the host's routing and are printed to page.
    host.call("UrgentAlert.openSettings", "{'target':'channel'}");
    host.call("UrgentAlert.openSettings", "{}");
    assertTrue(host.page.contains("intent android.settings.CHANNEL_NOTIFICATION_SETTINGS data=null extras=Bundle[{"
        + "android.provider.extra.CHANNEL_ID=urgent_alerts, android.provider.extra.APP_PACKAGE=meme.wallet.app}]"));
    assertTrue(host.page.contains("intent android.settings.APP_NOTIFICATION_SETTINGS data=null extras=Bundle[{"
        + "android.provider.extra.APP_PACKAGE=meme.wallet.app}]"));

    // With checkActivities on, starting an intent that nothing resolves throws
    // ActivityNotFoundException. Only the app details screen is registered, so the channel page
    // fails, and openSettings falls back to app details and still succeeds.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ResolveInfo details = new ResolveInfo();
    details.activityInfo = new ActivityInfo();
    details.activityInfo.packageName = "com.android.settings";
    details.activityInfo.name = "AppDetails";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:meme.wallet.app")), details);
    host.page.clear();
    assertTrue(host.call("UrgentAlert.openSettings", "{'target':'channel'}").getBoolean("success"));
    assertEquals("intent " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " data=package:meme.wallet.app extras=null", host.page.get(0));
  }
}
