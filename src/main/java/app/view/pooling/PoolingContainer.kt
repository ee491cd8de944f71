/*
 * Keeps one ListenerHolder for each view in a view tag and sends recycle notifications through it.
 * dispatchRecycledTree reaches the view and all its descendants, while dispatchRecycledChildren
 * reaches only direct children.
 */
package app.view.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children
import com.se.eeo.R

private val listenerHolderTagKey = R.id.pooling_container_listener_holder_tag

private val isPoolingTagKey = R.id.is_pooling_container_tag

internal fun dispatchRecycledTree(view: View) =
    view.allViews.forEach { descendant -> descendant.getListenerHolder().dispatchRecycled() }

internal fun ViewGroup.dispatchRecycledChildren() =
    children.forEach { child -> child.getListenerHolder().dispatchRecycled() }

fun View.getListenerHolder(): ListenerHolder {
    // The holder is created on first request, so a dispatch also attaches an empty holder to views
    // that had none.
    val existingHolder = getTag(listenerHolderTagKey) as? ListenerHolder
    if (existingHolder != null) {
        return existingHolder
    }
    return ListenerHolder().also { setTag(listenerHolderTagKey, it) }
}

/**
 * The flag is stored in its own tag key, apart from the listener holder.
 */
fun View.setPoolingContainer(isPoolingContainer: Boolean) =
    setTag(isPoolingTagKey, isPoolingContainer)
