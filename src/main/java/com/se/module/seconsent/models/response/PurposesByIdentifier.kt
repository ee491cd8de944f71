/*
 * Holds one purpose's Id, Label, Description, status strings and an optional ExternalReference.
 */
package com.se.module.seconsent.models.response

data class PurposesByIdentifier(
        val Id: String,
        val Label: String,
        val Description: String,
        val Status: String,
        val TransactionStatus: String,
        val ExternalReference: String?
)
