package meme.wallet.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web page's side of the WebView: Robolectric's ShadowWebView keeps only the last
 * evaluated script, this keeps every script the bridge sends to the page, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final Queue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
