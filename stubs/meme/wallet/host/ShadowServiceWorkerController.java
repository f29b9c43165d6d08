package meme.wallet.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: answers
 * ServiceWorkerController.getInstance() with a controller that takes a client and runs no workers.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Returns null where the platform controller returns the service workers' settings, and
        // the client passed below is ignored.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
      }
    };
  }
}
