package app.auth.apigee

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.browser.BrowserResolver
import app.browser.CustomTabBrowserSpec
import app.browser.CustomTabManager
import app.customtabs.CustomTabIntent
import app.customtabs.TabColorScheme

internal object BrowserIntentFactory {

    internal fun createCustomTabsIntent(
        customTabManager: CustomTabManager,
        color: Int
    ): CustomTabIntent {
        val tabBuilder = customTabManager.createTabBuilder()
        // -1 keeps the builder's default colours. Any other value is applied to both the toolbar
        // and the navigation bar.
        if (color != -1) {
            tabBuilder.setColorScheme(
                TabColorScheme.Builder()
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
        // Without a browser matching DEFAULT, no intent is built and ActivityNotFoundException is
        // thrown.
        val browser =
            BrowserResolver.resolve(
                context,
                CustomTabBrowserSpec.DEFAULT
            ) ?: throw ActivityNotFoundException()
        customTabManager.bindBrowser(browser.packageName)
        // The tab intent is built even when a plain ACTION_VIEW intent is returned.
        val tabIntent = createCustomTabsIntent(customTabManager, color)
        return (if (browser.useCustomTab) {
            tabIntent.intent
        } else {
            Intent(Intent.ACTION_VIEW)
        }).apply {
            // Both intent kinds are pinned to the resolved package, so the URI opens only in that
            // browser.
            setPackage(browser.packageName)
            setData(requestUri)
            // This extra is added to both intent kinds, not just the custom tab.
            putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0)
        }
    }
}
