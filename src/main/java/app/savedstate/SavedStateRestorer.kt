/*
 * Wraps a SavedStateRegistry for an owner: attaching hooks a Recreator and the registry to the
 * owner's lifecycle, restoring attaches on demand and then loads a bundle, and saving writes the
 * registry into a bundle. Attach requires the INITIALIZED state and restore a state below STARTED;
 * check throws IllegalStateException otherwise.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * SaveState Restorer
 */
class SavedStateRestorer private constructor(private val owner: SavedStateRegistryOwner) {

    companion object Companion {
        /**
         * Create instance of SavedStateRestorer for owner
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRestorer {
            return SavedStateRestorer(owner)
        }
    }

    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    private var isRestored: Boolean = false

    /** *Performs attach */
    fun performAttach() {
        val lifecycle: Lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)

        isRestored = true
    }

    /** *Performs restore */
    fun performRestore(savedState: Bundle?) {
        // The flag is set only by performAttach, so this attaches just when that has not run yet,
        // and the INITIALIZED check then still applies.
        if (!isRestored) {
            performAttach()
        }

        val lifecycle: Lifecycle = this.owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }

        savedStateRegistry.performRestore(savedState)
    }

    /** *Performs save */
    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }
}
