/*
 * Stands in for the page, the user, the push server and the device around MainActivity under
 * Robolectric. Where it imitates Android or Firebase, it differs in the ways noted on the lines
 * below.
 */
package meme.wallet.host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meme.wallet.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Console host: stands in for the web page that calls the plugins and for the user's hand; with the
 * stand-ins beside it, also for the device (keystore, fingerprint sensor, gallery) and the push
 * server. It starts MainActivity under Robolectric, reads one command a line and prints every
 * message that the bridge sends to the page. The tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
  private static final String HELP = "commands: Plugin.method {json} | screen | tap TEXT | back | pause | resume"
      + " | finger ok|cancel|none|enrolled | push {json} | notifications | open TAG | ack TAG";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /** Every message the bridge sent to the page, in order (answers as JSON, other scripts as text). */
  public final List<Object> page = new ArrayList<>();
  private int callbackId;
  private int messageId;
  private boolean background;

  public static void main(String[] args) {
    System.exit(new JUnitCore().run(ConsoleHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void console() throws Exception {
    start();
    System.out.println("MainActivity started. " + HELP);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (line.isBlank()) continue;
      System.out.println("> " + line.trim());
      try {
        for (String out : command(line.trim())) System.out.println(out);
      } catch (JSONException e) {
        System.out.println("bad JSON: " + e.getMessage());
      } catch (Exception e) {
        System.out.println("failed: " + e);
      }
    }
  }

  /** Starts MainActivity with the bridge up, on a device with an empty keystore and gallery. */
  public ConsoleHost start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    AndroidKeyStoreProvider.KEYS.clear();
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    Robolectric.setupContentProvider(GalleryProvider.class, "media");
    FingerprintSensor.enrolled(true);
    RecordingWebView.SCRIPTS.clear();
    stack.add(Robolectric.buildActivity(MainActivity.class).setup());
    settle(null);
    return this;
  }

  public Activity top() {
    return stack.get(stack.size() - 1).get();
  }

  /** Runs one console line and returns what it prints. */
  public List<String> command(String line) throws Exception {
    int from = page.size();
    String[] words = line.split("\\s+", 2);
    String arg = words.length > 1 ? words[1] : "";
    List<String> out = new ArrayList<>();
    switch (words[0]) {
      case "screen": texts(window(), out); break;
      case "tap": out.add(tap(arg) ? "tapped " + arg : "nothing shows " + arg); break;
      case "back": back(); break;
      // pause only pauses the bottom activity and never stops it. Android, when the app goes to
      // the background, pauses and stops whichever activity is on top.
      case "pause": stack.get(0).pause(); background = true; break;
      case "resume": stack.get(0).resume(); background = false; break;
      case "finger": out.add(finger(arg)); break;
      case "push": push(new JSONObject(arg)); break;
      case "notifications": notifications(out); break;
      case "open": case "ack": out.add(fire(words[0], arg) ? "sent" : "no such notification or action: " + arg); break;
      default:
        if (!words[0].matches("\\w+\\.\\w+")) {
          out.add("unknown command: " + words[0] + " (" + HELP + ")");
          return out;
        }
        call(words[0], arg.isEmpty() ? "{}" : arg);
    }
    settle(null);
    for (Object message : page.subList(from, page.size())) out.add("page <- " + describe(message));
    return out;
  }

  /** Posts a plugin call as the page's JavaScript does and returns its answer, or null while it is pending. */
  public JSONObject call(String target, String options) throws JSONException {
    String[] pm = target.split("\\.", 2);
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", pm[0])
        .put("methodName", pm[1]).put("options", new JSONObject(options));
    WebView web = ((MainActivity) stack.get(0).get()).getBridge().getWebView();
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return settle(id);
  }

  /** The error code of an answer: "" when it resolved, null while the call is pending. */
  public static String code(JSONObject answer) {
    return answer == null ? null : answer.optBoolean("success") ? "" : answer.optJSONObject("error").optString("code");
  }

  /** The latest message to the page from Plugin.method, or null. */
  public JSONObject latest(String target) {
    for (int i = page.size() - 1; i >= 0; i--) {
      if (page.get(i) instanceof JSONObject) {
        JSONObject m = (JSONObject) page.get(i);
        if (target.equals(m.optString("pluginId") + "." + m.optString("methodName"))) return m;
      }
    }
    return null;
  }

  /** Lets the app run (main looper, plugin thread, started activities) until callbackId is answered or time is up. */
  private JSONObject settle(String id) {
    long end = System.currentTimeMillis() + (id == null ? 200 : 1500);
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      route();
      for (Iterator<String> it = RecordingWebView.SCRIPTS.iterator(); it.hasNext(); it.remove()) {
        String script = it.next();
        String prefix = "window.Capacitor.fromNative(";
        try {
          page.add(script.startsWith(prefix)
              ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : script);
        } catch (JSONException e) {
          page.add(script);
        }
      }
      for (Object m : page) {
        if (m instanceof JSONObject && id != null && id.equals(((JSONObject) m).optString("callbackId"))) return (JSONObject) m;
      }
      if (System.currentTimeMillis() > end) return null;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return null;
      }
    }
  }

  private static String describe(Object message) {
    if (!(message instanceof JSONObject)) return String.valueOf(message);
    JSONObject m = (JSONObject) message;
    String head = m.optString("pluginId") + "." + m.optString("methodName") + " #" + m.optString("callbackId");
    JSONObject error = m.optJSONObject("error");
    return m.optBoolean("success") ? head + " " + m.opt("data")
        : head + " ERROR " + (error == null ? "" : error.optString("code") + " " + error.optString("message"));
  }

  // An activity of this app is created, or gets onNewIntent when single-top (or cleared-to) and
  // already in the task; any other intent is printed. Finished activities leave the stack.
  private void route() {
    for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
        intent = shadowOf(app).getNextStartedActivity()) {
      String cls = intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())
          ? null : intent.getComponent().getClassName();
      if (cls == null) {
        page.add("intent " + intent.getAction() + " data=" + intent.getData() + " extras=" + intent.getExtras());
        continue;
      }
      int at = stack.size() - 1;
      while (at >= 0 && !stack.get(at).get().getClass().getName().equals(cls)) at--;
      // FLAG_ACTIVITY_CLEAR_TOP alone here delivers onNewIntent to the existing activity. Android
      // instead finishes and recreates a standard-launch-mode activity unless
      // FLAG_ACTIVITY_SINGLE_TOP is also set.
      boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0;
      if (clear || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && at == stack.size() - 1) {
        if (at == stack.size() - 1 && !background) stack.get(at).pause();
        while (stack.size() > at + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
        stack.get(at).newIntent(intent).resume();
        background = false;
      } else {
        stack.get(stack.size() - 1).pause();
        try {
          stack.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
          page.add("no activity " + cls);
        }
      }
    }
    while (stack.size() > 1 && top().isFinishing()) {
      stack.remove(stack.size() - 1).pause().stop().destroy();
      stack.get(stack.size() - 1).resume();
    }
  }

  private View window() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
  }

  private static void texts(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add("text: " + ((TextView) view).getText());
    if (view instanceof WebView) out.add("web: " + shadowOf((WebView) view).getLastLoadedUrl());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** Clicks the visible view (or dialog button) of the top window that shows this text. */
  public boolean tap(String text) {
    View view = find(window(), text);
    if (view == null) return false;
    view.performClick();
    settle(null);
    return true;
  }

  private static View find(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private void back() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The latest dialog is cancelled even if it was made not cancelable. Android's back press
    // leaves such a dialog open.
    if (dialog != null && dialog.isShowing()) dialog.cancel();
    else top().onBackPressed();
  }

  /** The fingerprint sensor: ok, cancel, none (no biometric enrolled) or enrolled. */
  public String finger(String what) {
    switch (what) {
      case "ok": return FingerprintSensor.touch() ? "finger accepted" : "no prompt is showing";
      case "cancel": return FingerprintSensor.cancel() ? "prompt cancelled" : "no prompt is showing";
      case "none": case "enrolled":
        FingerprintSensor.enrolled("enrolled".equals(what));
        return "biometric " + what;
      default: return "finger ok|cancel|none|enrolled";
    }
  }

  /**
   * The push server: a RemoteMessage from a data map (string values; a "notification" object
   * becomes the notification part), handed to the app's declared messaging service as Firebase does.
   */
  public void push(JSONObject json) throws Exception {
    Bundle bundle = new Bundle();
    bundle.putString("google.message_id", "host-" + ++messageId);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject notification = "notification".equals(key) ? json.getJSONObject(key) : null;
      if (notification == null) {
        bundle.putString(key, json.getString(key));
        continue;
      }
      bundle.putString("gcm.n.e", "1");
      for (Iterator<String> n = notification.keys(); n.hasNext(); ) {
        String k = n.next();
        bundle.putString("gcm.n." + k, notification.getString(k));
      }
    }
    ResolveInfo service = app.getPackageManager().queryIntentServices(
        new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0);
    Class<? extends FirebaseMessagingService> cls =
        Class.forName(service.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
    // A message with a notification part still reaches onMessageReceived here, even while the app
    // is paused. Firebase shows such a notification itself when the app is in the background and
    // does not call the service.
    Robolectric.buildService(cls).create().get().onMessageReceived(new RemoteMessage(bundle));
  }

  public StatusBarNotification notification(String tag) {
    for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (tag.equals(n.getTag())) return n;
    }
    return null;
  }

  private void notifications(List<String> out) {
    for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = sbn.getNotification();
      List<String> actions = new ArrayList<>();
      for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.add(String.valueOf(n.actions[i].title));
      out.add("notification tag=" + sbn.getTag() + " channel=" + n.getChannelId()
          + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " subtext=" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
          + " actions=" + actions + " insistent=" + ((n.flags & Notification.FLAG_INSISTENT) != 0));
    }
    if (out.isEmpty()) out.add("no notifications");
  }

  /** A tap on the notification with this tag ("open") or on its first action ("ack"). */
  public boolean fire(String what, String tag) throws Exception {
    StatusBarNotification sbn = notification(tag);
    if (sbn == null) return false;
    Notification n = sbn.getNotification();
    if ("open".equals(what)) n.contentIntent.send();
    else if (n.actions != null && n.actions.length > 0) n.actions[0].actionIntent.send();
    else return false;
    settle(null);
    return true;
  }
}
