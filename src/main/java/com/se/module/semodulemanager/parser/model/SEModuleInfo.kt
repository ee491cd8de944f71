package com.se.module.semodulemanager.parser.model

/** SEModuleInfo
 * @property name String
 * @property displayName String
 * @property version SEVersion
 * @property releaseDate String
 * @property description String
 * @property contact String
 * @property bucket String
 */
class SEModuleInfo(
    val name: String,
    val displayName: String,
    val version: SEVersion,
    val releaseDate: String,
    val description: String,
    val contact: String,
    val bucket: String
) {

    companion object {
        /**
         * One shared fallback instance: every text field is "error" and the version numbers are 0,
         * 0, 0.
         */
        val errorModuleInfo = SEModuleInfo("error", "error", SEVersion(0, 0, 0, "", ""),
            "error", "error", "error", "error"
        )
    }
}
