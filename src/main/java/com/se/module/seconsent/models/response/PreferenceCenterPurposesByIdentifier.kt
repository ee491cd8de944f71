/*
 * Holds the purposes listed for one DataSubjectId and Language, with Status and messages.
 */
package com.se.module.seconsent.models.response

data class PreferenceCenterPurposesByIdentifier(
    val DataSubjectId: String,
    val Language: String,
    val Purposes: List<PurposesByIdentifier>,
    val Status: Int,
    val messages: List<String>
)
