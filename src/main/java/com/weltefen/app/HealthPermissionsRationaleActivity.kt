/*
 * Builds a dark, scrolling screen in code, without an XML layout, that explains which health data
 * the app reads, how it is used and how the user can withdraw access. onCreate stacks a heading,
 * four titled sections made by section(), a policy-link button and a close button into one
 * vertical LinearLayout inside a ScrollView, then shows it. All text goes through text(), so every
 * block shares the same line spacing.
 */
package com.weltefen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class HealthPermissionsRationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this).apply { setBackgroundColor(Color.rgb(8, 8, 8)) }
        // Padding here is in raw pixels, not dp, so the visible margins get smaller on denser
        // screens.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 64, 48, 64) }
        // A ScrollView takes only one direct child, so all content goes into root. WRAP_CONTENT
        // height lets root grow taller than the screen, which is what makes scrolling possible.
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // letterSpacing is measured in ems, so .15f adds 0.15 × 14sp, about 2.1sp, between
        // characters.
        root.addView(text("EXAMPLE FITNESS", 14f, Color.rgb(217,4,41)).apply { letterSpacing = .15f })
        root.addView(text("Health Connect Privacy", 30f, Color.WHITE).apply { setPadding(0,24,0,24) })
        root.addView(text("Health Connect access is optional. If you connect it, My Example Fitness can read selected fitness and recovery data from your Android device to reduce manual logging and give you more useful context around training.", 16f, Color.LTGRAY))
        root.addView(section("Data we request", "Steps, distance, exercise sessions (including recorded walks), active calories, sleep duration, resting heart rate and heart-rate variability (HRV)."))
        root.addView(section("How it is used", "The data is converted into private daily summaries linked to your Example Fitness account. It can appear in My Example Fitness and be used as supporting context for activity, readiness, recovery and progress reviews. It is not used to diagnose medical conditions."))
        root.addView(section("What we do not request", "This connection does not request reproductive-health data, medical records, weight, body-fat data, background health access or other unrelated Health Connect categories. Example Fitness does not write data back to Health Connect."))
        root.addView(section("Your control", "You can grant or deny individual Health Connect permissions and revoke them at any time in Android settings. Health Connect data is not sold or used for advertising, marketing, insurance or credit decisions. Your Example Fitness account remains usable without Health Connect."))
        root.addView(Button(this).apply {
            text = "VIEW FULL PRIVACY POLICY"; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(217,4,41)); setPadding(24,18,24,18)
            // The web address opens in whichever app handles ACTION_VIEW for it, while this
            // activity stays on the back stack.
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://hub.example-fitness.example/privacy-policy"))) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 40 })
        // Buttons are full width. finish() returns to the screen that opened this one.
        root.addView(Button(this).apply { text = "CLOSE"; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT); gravity = Gravity.CENTER; setOnClickListener { finish() } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 16 })
        // The whole view tree is built first and then set as the content once.
        setContentView(scroll)
    }
    /**
     * Each section is its own vertical LinearLayout. Its 32px top padding separates it from the
     * block above, and the 8px body padding separates the body from its title.
     */
    private fun section(title:String, body:String):LinearLayout=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(0,32,0,0);addView(text(title,16f,Color.WHITE));addView(text(body,14f,Color.LTGRAY).apply{setPadding(0,8,0,0)})}
    private fun text(value:String, size:Float, colour:Int):TextView=TextView(this).apply{text=value;textSize=size;setTextColor(colour);setLineSpacing(0f,1.2f)}
}
