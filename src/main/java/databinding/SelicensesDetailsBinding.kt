/*
 * Binding of the licence details screen: inflate creates the layout, and the property initializers
 * look up the toolbar, URL text and licence list once, in declaration order.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.se.eeo.R

/** The views of layout selicenses_details. */
class SelicensesDetailsBinding private constructor(val root: LinearLayout) {
    /**
     * Initializers run in the constructor, after root is set.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val urlText: TextView = root.findViewById(R.id.url_text)
    val licensesList: RecyclerView = root.findViewById(R.id.licenses_list)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            SelicensesDetailsBinding(inflater.inflate(R.layout.selicenses_details, null, false) as LinearLayout)
    }
}
