/*
 * Builds the urgent-alert channel and posts and clears urgent notifications for incoming push
 * data. post parses the urgent JSON payload, derives a tag from its event id, and builds tap and
 * acknowledge intents that carry every push field to MainActivity. It posts under that tag with
 * one fixed id, so an alert with the same event id replaces the one already shown. Label texts
 * come from the preferences written by UrgentAlertPlugin.setLabels, or else from string resources.
 * appVisible is shared state read at post time to decide whether the alarm sound repeats.
 */
package meme.wallet.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import org.json.JSONObject;

// 紧急告警通知渠道与通知构建。文案优先取前端下发并存于偏好的值，缺时用字符串资源。
final class UrgentAlerts {
    static final String CHANNEL = "urgent_alerts";
    static final String CATEGORY = "URGENT_ALERT"; // 载荷中标记告警的 category
    static final String ACK_ACTION = "URGENT_ACK"; // 确认按钮 intent 中 ox4_action 的值
    static final String EXTRA_URGENT = "ox4_urgent"; // 通知 extras 中保存的原始 urgent 载荷
    /**
     * Every urgent tag starts with this prefix; clear and the plugin's delivered use it to tell
     * urgent alerts from other notifications.
     */
    static final String TAG_PREFIX = "urgent:";
    /**
     * One id for all alerts; a notification is identified by tag plus id, so urgent alerts differ
     * only by tag.
     */
    static final int NOTIF_ID = 4201;
    private static final String PREFS = "meme.wallet.app.urgent";

    // 应用是否在前台；不在前台时通知持续响铃直到被处理。
    static volatile boolean appVisible;

    private UrgentAlerts() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // 优先用偏好中存下的文案，缺时退回字符串资源。
    static String label(Context context, String key, int fallbackRes) {
        String value = prefs(context).getString(key, null);
        // An empty saved string counts as missing, matching setLabels, which never stores one.
        if (value != null && !value.isEmpty()) return value;
        return context.getString(fallbackRes);
    }

    // 告警铃声（res/raw/urgent_alarm）。
    static Uri soundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.urgent_alarm);
    }

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String name = label(context, "channel", R.string.urgent_channel_name);
        String description = label(context, "channelDescription", R.string.urgent_channel_desc);
        // 已建渠道只同步名称与描述。
        NotificationChannel existing = manager.getNotificationChannel(CHANNEL);
        // Re-registering an existing channel updates only its name and description. Sound,
        // vibration, importance and bypass stay as first created or as the user set them, so they
        // are not applied again here.
        if (existing != null) {
            existing.setName(name);
            existing.setDescription(description);
            manager.createNotificationChannel(existing);
            return;
        }
        NotificationChannel channel =
                new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(soundUri(context), attributes);
        channel.enableVibration(true);
        // No initial delay, then three 700 ms vibrations with 250 ms pauses between them.
        channel.setVibrationPattern(new long[]{0, 700, 250, 700, 250, 700});
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        // 仅在已获得勿扰访问权限时请求绕过勿扰。
        channel.setBypassDnd(manager.isNotificationPolicyAccessGranted());
        // The existing-channel branch returns early, so bypass is decided only when the channel is
        // first created.
        manager.createNotificationChannel(channel);
    }

    static JSONObject urgentJson(String value) {
        // Null, empty and malformed JSON all give null, so callers check for null instead of
        // catching.
        if (value == null || value.isEmpty()) return null;
        try {
            return new JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean isAlarm(Map<String, String> data) {
        JSONObject urgent = urgentJson(data.get("urgent"));
        if (urgent == null) return false;
        // Either an explicit alarm flag or the URGENT_ALERT category marks an alarm; a payload
        // with neither is left to normal push handling.
        return urgent.optBoolean("alarm", false)
                || CATEGORY.equals(urgent.optString("category", ""));
    }

    // 事件 id 会进入通知标签，只接受 1–80 位字母数字、`_`、`-`；否则按无 id 处理。
    static String eventId(JSONObject urgent) {
        // The isNull check matters because optString turns a JSON null into the text "null", which
        // would pass the pattern and become tag "urgent:null". For example, "evt-42" is kept,
        // while "evt 42" or an 81-character id becomes "".
        if (urgent == null || urgent.isNull("eventId")) return "";
        String eventId = urgent.optString("eventId", "");
        return eventId.matches("[A-Za-z0-9_-]{1,80}") ? eventId : "";
    }

    static String tagFor(String eventId) {
        // No id maps to "urgent:all", so all id-less alerts share one tag and replace each other.
        return TAG_PREFIX + (eventId.isEmpty() ? "all" : eventId);
    }

    static void post(Context context, Map<String, String> data, String messageId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        ensureChannel(context);
        JSONObject urgent = urgentJson(data.get("urgent"));
        String eventId = eventId(urgent);
        boolean drill = urgent != null && urgent.optBoolean("drill", false);
        String title = data.get("title") != null
                ? data.get("title")
                : context.getString(R.string.urgent_channel_name);
        String body = data.get("body") != null ? data.get("body") : "";
        String tag = tagFor(eventId);

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without a push message id, a unique one is built from tag and time, for example
        // "urgent:evt-42:" followed by the current milliseconds.
        open.putExtra("google.message_id", messageId == null ? tag + ":" + System.currentTimeMillis() : messageId);
        // Every push field, including the raw urgent JSON, travels as a string extra for the
        // activity to read.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        Intent openAction = new Intent(open).setAction("meme.wallet.app.URGENT_OPEN");
        // Both are copies of open that differ by action, which keeps the tap and acknowledge
        // pending intents distinct; only ack carries ox4_action.
        Intent ack = new Intent(open).setAction("meme.wallet.app.URGENT_ACK").putExtra("ox4_action", ACK_ACTION);
        // Masking with 0x3fffffff makes the hash non-negative and below 2^30, so request + 1
        // cannot overflow. The same tag always maps to the same pair of codes, and
        // FLAG_UPDATE_CURRENT then swaps in the new extras.
        int request = tag.hashCode() & 0x3fffffff;
        PendingIntent openIntent = PendingIntent.getActivity(context, request, openAction,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent ackIntent = PendingIntent.getActivity(context, request + 1, ack,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bundle extras = new Bundle();
        // The raw payload is kept in the notification so delivered can later report event id and
        // drill; "{}" is stored when the push had none.
        extras.putString(EXTRA_URGENT, data.get("urgent") == null ? "{}" : data.get("urgent"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(0xFFD4142B)
                .setColorized(false)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(openIntent)
                .addAction(0, label(context, "ack", R.string.urgent_ack), ackIntent)
                .addExtras(extras);
        if (drill) builder.setSubText(label(context, "drill", R.string.urgent_drill));
        Notification notification = builder.build();
        // appVisible is read once here, so a later change does not affect an alert already shown.
        if (!appVisible) {
            // 后台时让铃声重复，直到通知被处理。
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        // 没有通知权限时静默放弃。
        try {
            // Posting again with an existing tag and NOTIF_ID replaces that notification instead
            // of adding a new one.
            manager.notify(tag, NOTIF_ID, notification);
        } catch (SecurityException ignored) {
        }
    }

    static int clear(Context context, String eventId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return 0;
        int removed = 0;
        StatusBarNotification[] active = manager.getActiveNotifications();
        for (StatusBarNotification entry : active) {
            String tag = entry.getTag();
            if (tag == null || !tag.startsWith(TAG_PREFIX)) continue;
            // The given id is compared through tagFor, so clearing "evt-42" cancels only
            // "urgent:evt-42". An alert whose id was rejected during post was shown under
            // "urgent:all" and is not matched by that id.
            if (eventId != null && !eventId.isEmpty() && !tag.equals(tagFor(eventId))) continue;
            // The notification's own id is used rather than NOTIF_ID, so the cancel targets
            // exactly the entry being listed.
            manager.cancel(tag, entry.getId());
            removed += 1;
        }
        return removed;
    }
}
