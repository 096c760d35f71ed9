@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * A controller for [SavedStateRegistry] that attaches it to the owner's [Lifecycle] and
 * saves and restores its state.
 */
class SavedStateRegistryController private constructor(
        private val owner: SavedStateRegistryOwner
) {
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    private var isAttached = false

    /**
     * Attaches the registry to the owner's [Lifecycle]; the owner must still be in the
     * INITIALIZED state.
     */
    fun performAttach() {
        val lifecycle: Lifecycle = owner.lifecycle

        // Checked before anything is registered, so a late call adds no observer.
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        // performRestore will not attach a second time.
        isAttached = true
    }

    /**
     * Restores the registry's state, attaching it first if needed. Fails once the owner
     * has reached the STARTED state.
     *
     * @param savedState the previously saved state, or null
     */
    fun performRestore(savedState: Bundle?) {
        // Restoring without an earlier attach attaches here, which needs INITIALIZED state.
        if (!isAttached) {
            performAttach()
        }

        val lifecycle: Lifecycle = owner.lifecycle
        // Restore is still accepted at CREATED; only STARTED and later states are rejected.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            error("performRestore cannot be called when owner is ${lifecycle.currentState}")
        }

        savedStateRegistry.performRestore(savedState)
    }

    /**
     * Saves the registry's state.
     *
     * @param outBundle the Bundle to fill
     */
    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {

        /**
         * Creates a new instance of [SavedStateRegistryController]
         *
         * @param owner a SavedStateRegistryOwner
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController {
            return SavedStateRegistryController(owner)
        }
    }
}
