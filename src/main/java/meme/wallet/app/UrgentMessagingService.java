/*
 * Intercepts push messages. A data-only message whose urgent payload marks an alarm is first
 * posted as an urgent notification, and every message is then passed on to Capacitor's handling.
 */
package meme.wallet.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

// 纯数据的告警消息由本应用自行构建紧急通知，随后仍交给 Capacitor 处理。
public class UrgentMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() == null && UrgentAlerts.isAlarm(remoteMessage.getData())) {
            UrgentAlerts.post(this, remoteMessage.getData(), remoteMessage.getMessageId());
        }
        super.onMessageReceived(remoteMessage);
    }
}
