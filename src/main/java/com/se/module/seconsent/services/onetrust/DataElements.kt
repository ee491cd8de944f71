/*
 * Lists two data element names, kept in their mixed casing as written.
 */
package com.se.module.seconsent.services.onetrust

enum class DataElements{
    Mobile,
    fedId
}
