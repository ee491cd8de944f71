package com.se.module.seidms

/**
 * Defines the type of identity to manage.
 */
enum class ManageIdentityType(val value: String) {
    /**
     * `value` is the string form; renaming a constant leaves it unchanged.
     */
    EMAIL("email"),
    MOBILE("mobile")
}
