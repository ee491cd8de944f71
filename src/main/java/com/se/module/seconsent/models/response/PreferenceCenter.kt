/*
 * Holds a preference centre's purposes, integer Status and messages; the last three fields may be
 * null.
 */
package com.se.module.seconsent.models.response

data class PreferenceCenter(
    val PreferenceCentreId: String,
    val Purposes: List<PurposesWithLanguages>,
    val Status: Int,
    val messages: List<String>,
    val DisplayNotificationPurpose: Boolean?,
    val Language: String?,
    val Languages: List<String>?
)
