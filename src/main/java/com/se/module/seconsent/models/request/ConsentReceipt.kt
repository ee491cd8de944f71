/*
 * Groups an identifier, request information, purpose statuses and data elements keyed by
 * DataElements.
 */
package com.se.module.seconsent.models.request

import com.se.module.seconsent.services.onetrust.DataElements

data class ConsentReceipt (
        val identifier:String,
        val requestInformation:String,
        val purposes: List<PurposeStatus>,
        val dsDataElements: Map<DataElements, String>
)
