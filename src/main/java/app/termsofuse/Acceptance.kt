/*
 * Holds one terms-of-use acceptance record, and toString prints all five fields under the
 * SETermsOfUseAcceptance label.
 */
package app.termsofuse

data class Acceptance(
    val date: Long,
    val fileName: String,
    val filePath: String,
    val key: String,
    val version: String?
) {
    override fun toString(): String =
        "SETermsOfUseAcceptance(date=$date, fileName=$fileName, filePath=$filePath, key=$key, version=$version)"
}
