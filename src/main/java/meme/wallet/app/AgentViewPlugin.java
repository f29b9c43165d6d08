/*
 * Lets JavaScript open and close a separate in-app web screen. open accepts only http or https
 * URLs, then starts AgentViewActivity with the URL, the close label and the external-link mode as
 * extras; close sends a broadcast limited to this app's package.
 */
package meme.wallet.app;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AgentView")
public class AgentViewPlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url", "");
    String closeText = call.getString("closeText", "关闭");
    Uri uri = url == null ? null : Uri.parse(url);
    String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
    if (!"https".equals(scheme) && !"http".equals(scheme)) {
      call.reject("地址无效", "INVALID");
      return;
    }
    Intent intent = new Intent(getContext(), AgentViewActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("closeText", closeText);
    intent.putExtra("externalLinks", call.getString("externalLinks", "system"));
    // With SINGLE_TOP, an AgentViewActivity already on top is reused instead of a second copy
    // being stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void close(PluginCall call) {
    Intent intent = new Intent("meme.wallet.app.AGENT_VIEW_CLOSE");
    intent.setPackage(getContext().getPackageName());
    getContext().sendBroadcast(intent);
    call.resolve();
  }
}
