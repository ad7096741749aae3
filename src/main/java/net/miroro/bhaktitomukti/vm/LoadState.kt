package net.miroro.bhaktitomukti.vm

/** A value that is being loaded, finished loading, or failed. */
sealed interface LoadState<out T> {
    data object Loading : LoadState<Nothing>

    data class Loaded<T>(val value: T) : LoadState<T>

    /**
     * Carries no cause, so callers learn only that loading failed.
     */
    data object Failed : LoadState<Nothing>
}
