/*
 * Checks that Health Connect's rationale intent and the permission-usage intent both reach
 * HealthPermissionsRationaleActivity. The usage intent reaches it through an alias that requires
 * START_VIEW_PERMISSION_USAGE. The test then launches the activity, collects the text in its view
 * tree and checks the headings and both buttons. The first button must start a VIEW intent for the
 * policy page, and the second must finish the activity.
 */
package com.weltefen.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthPermissionsRationaleActivityTest {
  /**
   * Collects TextViews depth-first in child order. Buttons count too, since they are TextViews,
   * and that order fixes the button list compared below.
   */
  private fun texts(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  @Test
  fun healthConnectOpensThePrivacyScreenWhichLinksThePolicyAndCloses() {
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage("com.weltefen.app")
    val usage = Intent("android.intent.action.VIEW_PERMISSION_USAGE")
      .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage("com.weltefen.app")
    assertEquals(HealthPermissionsRationaleActivity::class.java.name, packageManager.resolveActivity(rationale, 0)!!.activityInfo.name)
    val alias = packageManager.resolveActivity(usage, 0)!!.activityInfo
    // Resolving the usage intent yields the alias. Its targetActivity names the real class.
    assertEquals(HealthPermissionsRationaleActivity::class.java.name, alias.targetActivity)
    assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", alias.permission)

    val activity = Robolectric.buildActivity(HealthPermissionsRationaleActivity::class.java, rationale).setup().get()
    val views = texts(activity.window.decorView)
    val shown = views.map { it.text.toString() }
    for (heading in listOf("Health Connect Privacy", "Data we request", "How it is used", "What we do not request", "Your control")) {
      assertTrue(heading, heading in shown)
    }
    val buttons = views.filterIsInstance<Button>()
    assertEquals(listOf("VIEW FULL PRIVACY POLICY", "CLOSE"), buttons.map { it.text.toString() })

    buttons[0].performClick()
    val browser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("https://hub.example-fitness.example/privacy-policy", browser.dataString)
    buttons[1].performClick()
    // Set once the close button has called finish.
    assertTrue(activity.isFinishing)
  }
}
