package com.se.module.semodulemanager.parser.model

/** SEVersion
 * @property major Int
 * @property minor Int
 * @property patch Int
 * @property preRelease String
 * @property build String
 */
class SEVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val preRelease: String,
    val build: String
)
