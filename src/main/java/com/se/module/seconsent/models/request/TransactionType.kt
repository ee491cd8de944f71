/*
 * Lists the three transaction types a PurposeStatus can carry.
 */
package com.se.module.seconsent.models.request

enum class TransactionType {
    CONFIRMED,
    WITHDRAWN, NOTGIVEN
}
