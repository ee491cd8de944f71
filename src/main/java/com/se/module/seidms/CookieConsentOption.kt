package com.se.module.seidms

/**
 * Options for cookie consent behavior.
 */
enum class CookieConsentOption(val value: String) {
    /**
     * `value` holds the string form, so renaming a constant leaves it unchanged.
     */
    DisableCookie("disableCookie"),
    DisableAlert("disableAlert")
}
