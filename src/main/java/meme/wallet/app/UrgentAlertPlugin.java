/*
 * Gives the web layer control over urgent-alert notifications. It reports notification permission
 * and channel settings, opens the matching system settings pages, lists and clears the alerts on
 * screen, and saves label texts. Channel setup, tag rules, payload parsing and label preferences
 * live in UrgentAlerts. These methods therefore read back what UrgentAlerts.post wrote, such as
 * the tag prefix and the raw payload kept in the notification extras. The channel is ensured on
 * load, before its settings page opens, and after new labels are saved.
 */
package meme.wallet.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// 紧急告警 Capacitor 插件。
@CapacitorPlugin(name = "UrgentAlert")
public class UrgentAlertPlugin extends Plugin {

    @Override
    public void load() {
        // Creating the channel at load means it exists, with the saved names, before any alert
        // arrives or status is queried.
        UrgentAlerts.ensureChannel(getContext());
    }

    // 报告通知权限（granted/denied/prompt）、紧急渠道的设置与勿扰访问权限；
    // timeSensitive/critical 固定为 unsupported，lockScreen 为 unknown。
    @PluginMethod
    public void status(PluginCall call) {
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        String permission;
        if (enabled) {
            permission = "granted";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !getActivity().shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // API 33+：未授权且无需展示理由时按 prompt 报告。
            permission = "prompt";
        } else {
            // Below API 33 there is no runtime permission to ask for, so disabled notifications
            // count as denied. On API 33+ this is also reached when the permission is held but
            // notifications are off, or when a rationale should be shown.
            permission = "denied";
        }
        JSObject r = new JSObject();
        r.put("permission", permission);
        r.put("timeSensitive", "unsupported");
        r.put("critical", "unsupported");
        r.put("lockScreen", "unknown");
        NotificationChannel ch = nm == null
                ? null
                : nm.getNotificationChannel(UrgentAlerts.CHANNEL);
        JSObject channel = new JSObject();
        channel.put("exists", ch != null);
        // A missing channel reports IMPORTANCE_NONE and false for every flag, so callers need not
        // test exists first.
        channel.put("importance", ch == null ? NotificationManager.IMPORTANCE_NONE : ch.getImportance());
        channel.put("sound", ch != null && ch.getSound() != null);
        channel.put("vibration", ch != null && ch.shouldVibrate());
        channel.put("bypassDnd", ch != null && ch.canBypassDnd());
        channel.put("lockScreenPublic", ch != null
                && ch.getLockscreenVisibility() == Notification.VISIBILITY_PUBLIC);
        r.put("channel", channel);
        // Unlike channel.sound, this string tells a missing channel ("unknown") apart from one
        // whose sound is off ("disabled").
        r.put("sound", ch == null ? "unknown" : (ch.getSound() != null ? "enabled" : "disabled"));
        // This is the same policy access that ensureChannel checks before letting the channel
        // bypass Do Not Disturb.
        r.put("dndAccess", nm != null && nm.isNotificationPolicyAccessGranted());
        call.resolve(r);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        String target = call.getString("target", "app");
        String pkg = getContext().getPackageName();
        Intent intent;
        // Any other target, including a missing one, opens the app-wide notification settings.
        if ("channel".equals(target)) {
            // 跳到紧急渠道自己的设置页。
            UrgentAlerts.ensureChannel(getContext());
            intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", pkg)
                    .putExtra("android.provider.extra.CHANNEL_ID", UrgentAlerts.CHANNEL);
        } else {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", pkg);
        }
        // getContext() need not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            // 通知设置页不可达时退回应用详情。
            Intent fallback = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg));
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(fallback);
            } catch (Exception ignored) { /* 无可用设置页：忽略 */ }
        }
        // Resolves whether or not any settings page opened.
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // A missing or empty eventId clears every urgent alert; otherwise only the one tagged for
        // that id is cleared. Either way the count removed is returned.
        int removed = UrgentAlerts.clear(getContext(), call.getString("eventId"));
        JSObject r = new JSObject();
        r.put("removed", removed);
        call.resolve(r);
    }

    // 列出系统中仍在显示的紧急通知：eventId/标题/正文/演练标记/送达时刻。
    @PluginMethod
    public void delivered(PluginCall call) {
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        JSArray items = new JSArray();
        if (nm != null) {
            StatusBarNotification[] active = nm.getActiveNotifications();
            for (StatusBarNotification entry : active) {
                String tag = entry.getTag();
                // Only notifications posted by UrgentAlerts.post carry the urgent tag prefix; all
                // other notifications are skipped.
                if (tag == null || !tag.startsWith(UrgentAlerts.TAG_PREFIX)) continue;
                Notification n = entry.getNotification();
                // post stores "{}" when the push had no payload, which parses to an object with no
                // eventId and no drill flag.
                JSONObject alarm = UrgentAlerts.urgentJson(
                        n.extras.getString(UrgentAlerts.EXTRA_URGENT));
                JSObject item = new JSObject();
                String eventId = UrgentAlerts.eventId(alarm);
                // An empty id means the payload had no valid id, and it is sent as JSON null.
                item.put("eventId", eventId.isEmpty() ? JSONObject.NULL : eventId);
                CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                // post sets the body both as big text and as content text. Trying big text first
                // and then plain text still works if only one is present.
                CharSequence body = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                if (body == null) body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                item.put("title", title == null ? "" : title.toString());
                item.put("body", body == null ? "" : body.toString());
                item.put("drill", alarm != null && alarm.optBoolean("drill", false));
                // Post time in epoch milliseconds.
                item.put("at", entry.getPostTime());
                items.put(item);
            }
        }
        JSObject r = new JSObject();
        r.put("notifications", items);
        call.resolve(r);
    }

    // 保存前端下发的非空文案，并按新文案同步渠道名与描述。
    @PluginMethod
    public void setLabels(PluginCall call) {
        SharedPreferences.Editor edit = UrgentAlerts.prefs(getContext()).edit();
        // Missing or empty values keep the earlier saved text, so an update changes only the keys
        // it sends.
        for (String key : new String[]{"channel", "channelDescription", "ack", "drill"}) {
            String value = call.getString(key);
            if (value != null && !value.isEmpty()) edit.putString(key, value);
        }
        edit.apply();
        // For an existing channel this renames it and updates its description. The ack and drill
        // texts only affect alerts posted afterwards.
        UrgentAlerts.ensureChannel(getContext());
        call.resolve();
    }
}
