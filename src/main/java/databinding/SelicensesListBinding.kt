/*
 * Binding of the licences list screen: inflate creates the layout without a parent, and
 * construction resolves the toolbar and the third-party list once.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.se.eeo.R

/** The views of layout selicenses_list. */
class SelicensesListBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val thirdPartiesList: RecyclerView = root.findViewById(R.id.third_parties_list)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            SelicensesListBinding(inflater.inflate(R.layout.selicenses_list, null, false) as LinearLayout)
    }
}
