package app.savedstate

/** The owner of a [androidx.savedstate.SavedStateRegistry]: androidx's own owner type. */
typealias SavedStateRegistryOwner = androidx.savedstate.SavedStateRegistryOwner
