/*
 * Drives AgentView through ConsoleHost calls, as the page would, and inspects the
 * AgentViewActivity that opens. It checks the url and label shown, that both the close call and
 * the close button return to MainActivity, and that bad urls are rejected. It also checks how the
 * view's WebViewClient splits links between the view and the system depending on externalLinks.
 */
package meme.wallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.lang.reflect.Proxy;

import meme.wallet.host.ConsoleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentViewTest {
  @Test
  public void opensThePageWithItsLabelAndClosesOnTheBroadcastOrTheButton() throws Exception {
    ConsoleHost host = new ConsoleHost().start();
    host.call("AgentView.open", "{\"url\":\"https://example.org/a\",\"closeText\":\"完成\"}");
    Activity view = host.top();
    assertTrue(view instanceof AgentViewActivity);
    // Robolectric's shadow records the last loadUrl, since no page really loads.
    assertEquals("https://example.org/a", shadowOf((WebView) view.findViewById(R.id.agent_view_web)).getLastLoadedUrl());
    assertEquals("完成", ((Button) view.findViewById(R.id.agent_view_close)).getText().toString());

    host.call("AgentView.close", "{}");
    // By the time the call returns, the broadcast has made the view finish, and the host's routing
    // has destroyed it and resumed MainActivity.
    assertTrue(view.isDestroyed());
    assertTrue(host.top() instanceof MainActivity);

    host.call("AgentView.open", "{\"url\":\"https://example.org/b\"}");
    // The second open sends no closeText, and the button is found by the label 关闭.
    assertTrue(host.tap("关闭"));
    assertTrue(host.top() instanceof MainActivity);
  }

  @Test
  public void rejectsOtherSchemesAndHandsOtherHostsToTheSystemOnlyWhenAsked() throws Exception {
    ConsoleHost host = new ConsoleHost().start();
    // Both a non-http scheme and an empty url answer INVALID and leave MainActivity on top.
    for (String url : new String[] {"ftp://example.org", ""}) {
      assertEquals("INVALID", host.call("AgentView.open", "{\"url\":\"" + url + "\"}").getJSONObject("error").getString("code"));
    }
    assertTrue(host.top() instanceof MainActivity);

    host.call("AgentView.open", "{\"url\":\"https://example.org/a\"}");
    Activity view = host.top();
    WebView web = view.findViewById(R.id.agent_view_web);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/next")));
    // This open carried no externalLinks, yet the other host goes to the system. The activity
    // hands off only for "system", so the open call must supply that value when the option is
    // absent.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")));
    Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals("https://other.example/x", external.getDataString());

    host.call("AgentView.open", "{\"url\":\"https://example.org/c\",\"externalLinks\":\"inside\"}");
    // A second open while the view is on top reuses the same activity through onNewIntent. The
    // client taken earlier therefore now reads the new intent, where externalLinks "inside" keeps
    // foreign links in the view.
    assertSame(view, host.top());
    assertEquals("https://example.org/c", shadowOf(web).getLastLoadedUrl());
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/x")));
    // Null means nothing was handed to the system.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  /**
   * The proxy answers every WebResourceRequest method with the Uri. That is enough because
   * shouldOverrideUrlLoading only calls getUrl.
   */
  private static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }
}
