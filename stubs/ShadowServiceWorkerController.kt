// Stand-in for the device's WebView service-worker controller, which Robolectric's WebView has
// not got. Capacitor's bridge hands it the client that serves service-worker requests from the
// app's assets; there are no service workers here, so it only keeps that client.
package stubs

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    private val controller = object : ServiceWorkerController() {
      var client: ServiceWorkerClient? = null
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
    }

    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = controller
  }
}
