// Stand-in for what a phone has installed and Robolectric lacks: the system WebView package that
// Capacitor's bridge checks before it loads the page.
package stubs

import android.content.pm.PackageInfo
import org.robolectric.shadows.ShadowWebView

object Device {
  fun setUp() {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"
      versionName = "130.0.6723.0"
    })
  }
}
