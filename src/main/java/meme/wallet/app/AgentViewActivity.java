/*
 * Shows a web page with a close button whose label comes from the launching intent. The screen
 * ends when that button is tapped or an ACTION_CLOSE broadcast arrives. show loads the url and
 * label on create and again on onNewIntent. openedElsewhere rereads the current intent's url and
 * externalLinks on every link, so setIntent in onNewIntent is what makes a reopened view judge
 * links against its new page.
 */
package meme.wallet.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.ContextCompat;

// AgentViewPlugin 打开的网页视图：顶部关闭按钮，收到关闭广播即结束。
public class AgentViewActivity extends Activity {
  /**
   * The receiver is registered as not exported, so broadcasts from other apps cannot reach it.
   */
  static final String ACTION_CLOSE = "meme.wallet.app.AGENT_VIEW_CLOSE";
  private WebView web;
  private Button close;

  private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.agent_view);
    web = findViewById(R.id.agent_view_web);
    close = findViewById(R.id.agent_view_close);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // True stops the WebView from loading the link itself; false lets it load in place.
        return openedElsewhere(request.getUrl());
      }
    });
    close.setOnClickListener(v -> finish());
    // Paired with unregisterReceiver in onDestroy, so each instance holds exactly one
    // registration.
    ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter(ACTION_CLOSE),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    show(getIntent());
  }

  // SINGLE_TOP: a new open while this view is on top loads its url and label here.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    show(intent);
  }

  private void show(Intent intent) {
    close.setText(intent.getStringExtra("closeText"));
    web.loadUrl(intent.getStringExtra("url"));
  }

  // With externalLinks "system", a link to another host than the opened page's goes to the system
  // and the view stays; any other value keeps such links in the view.
  private boolean openedElsewhere(Uri target) {
    String host = Uri.parse(getIntent().getStringExtra("url")).getHost();
    if (!"system".equals(getIntent().getStringExtra("externalLinks"))
        || host == null || host.equalsIgnoreCase(target.getHost())) {
      return false;
    }
    try {
      // ACTION_VIEW lets the system choose the handler; returning true even when none exists keeps
      // the view on its current page.
      startActivity(new Intent(Intent.ACTION_VIEW, target));
    } catch (ActivityNotFoundException ignored) {
      // 没有可处理的应用：留在当前页。
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(closeReceiver);
    super.onDestroy();
  }
}
