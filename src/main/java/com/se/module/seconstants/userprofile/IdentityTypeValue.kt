package com.se.module.seconstants.userprofile

enum class IdentityTypeValue(value: String) {
    EMAIL("Email"),
    MOBILE("Mobile"),
    DUAL("Dual");

    companion object {
        /**
         * Finds the [IdentityTypeValue] whose name matches the given text (case-insensitive).
         *
         * @param name the name of the identity type (e.g., `Email`)
         * @return the matching [IdentityTypeValue] or null if none matches
         */
        fun findByName(name: String?): IdentityTypeValue? {
            // Compares against the constant name, so "email" or "EMAIL" gives EMAIL; a null name
            // returns null.
            return values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }

    }
}
