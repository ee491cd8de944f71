/*
 * Maps a fixed set of terms of use string ids to the matching fields of the module configuration's
 * termsOfUseKeys, so the page can override bundled texts.
 */
package termshelpers

import android.content.Context
import app.termsofuse.TermsOfUseModule
import com.se.eeo.R

/**
 * The text of a terms of use string: the label the page gave in the configuration's strings, when
 * it gave a non-empty one, else the bundled string.
 */
object TermsStringHelper {

    fun resolve(context: Context, id: Int): String {
        val keys = TermsOfUseModule.getInstance()?.config?.termsOfUseKeys
        // Ids outside this set, or a missing module, config or keys object, give null and
        // therefore the bundled string.
        val label = when (id) {
            R.string.setermsofuse_label_tou -> keys?.setermsofuseLabelTou
            R.string.setermsofuse_label_tou_pn -> keys?.setermsofuseLabelTouPn
            R.string.setermsofuse_label_tou_english -> keys?.setermsofuseLabelTouEnglish
            R.string.setermsofuse_label_tou_english_pn -> keys?.setermsofuseLabelTouEnglishPn
            R.string.setermsofuse_label_tou_updated -> keys?.setermsofuseLabelTouUpdated
            R.string.setermsofuse_label_tou_updated_english -> keys?.setermsofuseLabelTouUpdatedEnglish
            R.string.setermsofuse_title_tou -> keys?.setermsofuseTitleTou
            else -> null
        }
        // A label is used only when it is non-empty. A zero-length override still shows the
        // bundled text.
        return label?.takeIf { it.isNotEmpty() } ?: context.getString(id)
    }
}
