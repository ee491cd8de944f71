/*
 * Binding whose layout root is itself the name TextView.
 */
package app.licenses.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.se.eeo.R

/** The views of layout third_party: one row, the third party's name. */
internal class ThirdPartyBinding private constructor(val root: TextView) {
    val thirdPartyName: TextView = root

    companion object {
        /**
         * attachToParent must be false: with true, inflate returns the parent, and the cast to
         * TextView then throws ClassCastException.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ThirdPartyBinding(inflater.inflate(R.layout.third_party, parent, attachToParent) as TextView)
    }
}
