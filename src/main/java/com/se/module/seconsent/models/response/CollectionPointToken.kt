package com.se.module.seconsent.models.response

/**
 * Token of a collection point, sent back as the request information of a consent receipt.
 */
data class CollectionPointToken(val token: String)
