/*
 * Holds one process-wide, mutable client credential that starts as null.
 */
package com.se.module.seidms.storage

import com.se.module.seidms.model.ClientCredential

object CredentialStorage {
    var clientCredential: ClientCredential? = null
}
