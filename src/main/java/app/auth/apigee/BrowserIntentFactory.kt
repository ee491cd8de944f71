/*
 * Builds the Intent that opens an authorization URI in an installed browser and uses a Custom Tab
 * when the chosen browser supports one. createBrowserIntent selects the browser through AppAuth,
 * binds the CustomTabManager to it, and then reuses the Custom Tab intent from
 * createCustomTabsIntent or falls back to a plain ACTION_VIEW intent.
 */
package app.auth.apigee

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserSelector
import net.openid.appauth.browser.CustomTabManager

internal object BrowserIntentFactory {

    internal fun createCustomTabsIntent(
        customTabManager: CustomTabManager,
        color: Int
    ): CustomTabsIntent {
        val tabBuilder = customTabManager.createTabBuilder()
        // -1 is the value that means no color was given, and it is the default in
        // createBrowserIntent; in that case the browser's own color scheme stays.
        if (color != -1) {
            tabBuilder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(color)
                    .setNavigationBarColor(color)
                    .build()
            )
        }
        return tabBuilder.build()
    }

    internal fun createBrowserIntent(
        context: Context,
        requestUri: Uri,
        customTabManager: CustomTabManager,
        color: Int = -1,
    ): Intent {
        // Without a browser matching any browser, no intent is built and ActivityNotFoundException is
        // thrown.
        val browser =
            BrowserSelector.select(
                context,
                AnyBrowserMatcher.INSTANCE
            ) ?: throw ActivityNotFoundException()
        // The manager is bound to the chosen package before createCustomTabsIntent asks it for a
        // tab builder.
        customTabManager.bind(browser.packageName)
        val tabIntent = createCustomTabsIntent(customTabManager, color)
        // The tab intent is built in both cases but used only when the browser supports Custom
        // Tabs.
        return (if (browser.useCustomTab) {
            tabIntent.intent
        } else {
            Intent(Intent.ACTION_VIEW)
        }).apply {
            // Setting the package makes the intent open the selected browser instead of whatever
            // app would otherwise handle the URI.
            setPackage(browser.packageName)
            setData(requestUri)
            putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE)
        }
    }
}
