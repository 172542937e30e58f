package metadata

/**
 * Tells its listeners of the app's metadata.
 */
class MetadataManager {
    /**
     * Kept in order of adding; adding the same listener twice keeps it twice.
     */
    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    interface Listener
}
