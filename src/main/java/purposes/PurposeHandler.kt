/*
 * A stateless singleton with one callback whose body is empty, so a call changes no state.
 */
package purposes

/**
 * Told when a stored consent purpose was found; nothing acts on it.
 */
object PurposeHandler {
    fun onPurposeFound() {
    }
}
