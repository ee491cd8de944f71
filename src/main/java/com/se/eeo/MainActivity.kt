/*
 * Hosts the Capacitor bridge with the local shortcuts plugin, and writes the system light or dark
 * mode into the web view as window.theme on every start and resume.
 */
package com.se.eeo

import android.content.res.Configuration
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.getcapacitor.BridgeActivity
import com.se.eeo.plugins.shortcuts.ShortcutsPlugin

class MainActivity : BridgeActivity() {

    fun updateWebViewTheme() {
        // Only UI_MODE_NIGHT_YES counts as dark, so undefined or absent night bits fall back to
        // light.
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        if (isDarkMode) {
            bridge.webView.evaluateJavascript("window.theme = 'dark';", null)
        } else {
            bridge.webView.evaluateJavascript("window.theme = 'light';", null)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splashscreen library
        // expects.
        installSplashScreen()
        // Local Capacitor plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(ShortcutsPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        updateWebViewTheme()
    }

    override fun onStart() {
        super.onStart()
        updateWebViewTheme()
    }
}
