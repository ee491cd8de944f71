/*
 * Pairs a purpose Id with a mutable, nullable TransactionType.
 */
package com.se.module.seconsent.models.request

data class PurposeStatus (
        val Id:String,
        var TransactionType: TransactionType?
)
