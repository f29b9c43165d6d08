/*
 * The app's main Capacitor activity registers five native plugins with the bridge and switches a
 * shared static visibility flag as it resumes and pauses.
 */
package meme.wallet.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      // Plugins must be registered before super.onCreate, because that is where the bridge is
      // built from the registered plugins.
      registerPlugin(BiometricVaultPlugin.class);
      registerPlugin(PhotoSaverPlugin.class);
      registerPlugin(SecureStorePlugin.class);
      registerPlugin(AgentViewPlugin.class);
      registerPlugin(UrgentAlertPlugin.class);
      super.onCreate(savedInstanceState);
    }

    /// 维护“App 是否在前台”的标志，供紧急提醒使用。
    @Override
    public void onResume() {
      super.onResume();
      UrgentAlerts.appVisible = true;
    }

    @Override
    public void onPause() {
      UrgentAlerts.appVisible = false;
      super.onPause();
    }
}
