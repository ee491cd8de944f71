/*
 * Lists the three states a terms-of-use document can be in: up to date, updated or new.
 */
package com.se.module.setermsofuse.services

enum class TermsOfUseDocumentStatus {
    UP_TO_DATE,
    UPDATED,
    NEW
}
