/*
 * Suspending wrapper that forwards to the content view model's loadAll call.
 */
package net.miroro.bhaktitomukti

import net.miroro.bhaktitomukti.vm.ContentViewModel

internal suspend fun loadAllContent(content: ContentViewModel) {
    content.loadAll()
}
