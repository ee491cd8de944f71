/*
 * Fills a licence's string template with one argument, the holders line: year "2020" and
 * developers [A, B] give "2020 A, B", and with neither known the argument is empty. Subclasses
 * supply only the template resource.
 */
package licensetexts

import android.content.Context

/**
 * A known licence whose full text comes from a string template, filled with the year and the
 * developers of the third party.
 */
abstract class LicenseText(
    private val year: String?,
    private val developers: List<String>?
) {
    protected abstract val template: Int

    /** The copyright holders line: the year, then the developers, each only when known. */
    fun render(context: Context): String =
        context.getString(template, listOfNotNull(year, developers?.joinToString(", ")).joinToString(" "))
}
