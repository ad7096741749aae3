/*
 * Destinations: a conversation thread by id, or a titled browser page.
 */
package net.miroro.bhaktitomukti

sealed interface Screen {
    data class Thread(val conversationId: String) : Screen
    data class Browser(val url: String, val title: String) : Screen
}
