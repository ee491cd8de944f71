/*
 * Base of the maintenance screens. onCreate inflates the shared layout, so subclasses must call
 * super.onCreate before showTexts or showButton, because those look up views in it. Texts come
 * from the module's MaintenanceKeys when set and non-empty, and from string resources otherwise.
 */
package com.se.module.semaintenanceinformation.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import app.maintenance.SeMaintenanceModule
import app.maintenance.config.MaintenanceKeys
import com.se.eeo.R

/**
 * Layout and texts shared by the four maintenance screens: a title, an optional subtitle, a
 * message and up to two buttons. A text the configuration leaves empty falls back to its default.
 */
abstract class MaintenanceScreenActivity : AppCompatActivity() {

    /**
     * Read afresh on each access. It is null when the module or its config is absent, which makes
     * every text fall back to its resource.
     */
    protected val keys: MaintenanceKeys?
        get() = SeMaintenanceModule.instance?.config?.keys

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.semaintenanceinformation_screen)
    }

    /**
     * Example: a configured value of null or "" gives getString(default), while "Hello" is used as
     * is.
     */
    protected fun text(configured: String?, default: Int): String =
        configured?.takeIf { it.isNotEmpty() } ?: getString(default)

    protected fun showTexts(title: String, message: String, subtitle: String? = null) {
        findViewById<TextView>(R.id.semaintenanceinformation_title).text = title
        findViewById<TextView>(R.id.semaintenanceinformation_message).text = message
        // Without a subtitle the view keeps the visibility the layout gives it.
        if (subtitle != null) {
            findViewById<TextView>(R.id.semaintenanceinformation_subtitle).apply {
                text = subtitle
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * The button is also made visible, so a button appears only when showButton is called for its
     * id.
     */
    protected fun showButton(id: Int, label: String, onClick: () -> Unit) {
        findViewById<Button>(id).apply {
            text = label
            visibility = View.VISIBLE
            setOnClickListener { onClick() }
        }
    }

    /** Back runs [onBack] when given, and does nothing when not. */
    protected fun handleBack(onBack: (() -> Unit)?) {
        // The callback is enabled and bound to this activity's lifecycle, so it replaces the
        // default back behaviour that would finish the screen, even when onBack is null.
        onBackPressedDispatcher.addCallback(this) { onBack?.invoke() }
    }
}
