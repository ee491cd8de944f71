/*
 * Pairs a purpose id and grant flag with its translated texts.
 */
package com.se.module.seconsent.models

import java.util.ArrayList

data class SEPurpose(
    val id: String,
    val granted: Boolean,
    val defaultLanguage: String,
    val translations: ArrayList<PurposeContent>
)
