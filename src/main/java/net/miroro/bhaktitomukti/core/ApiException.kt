/*
 * Wraps a failure kind and optional server messages into an exception whose message text is chosen
 * by kind.
 */
package net.miroro.bhaktitomukti.core

// What can go wrong, with messages a listener can actually act on.
class ApiException(
    val kind: Kind,
    val messages: List<String> = emptyList(),
) : Exception() {
    enum class Kind { OFFLINE, SERVER, DECODING }

    override val message: String
        get() = when {
            kind == Kind.OFFLINE -> "You seem to be offline — please try again when connected."
            // Server messages take precedence over the generic server text, so ["Name taken", "Try
            // another"] becomes "Name taken Try another".
            kind == Kind.SERVER && messages.isNotEmpty() -> messages.joinToString(" ")
            kind == Kind.SERVER -> "Something went wrong on our side — please try again."
            else -> "We couldn't read the response — please try again."
        }
}
