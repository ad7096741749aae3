/*
 * Suspending wrapper that hands both view models to loadAll, content first.
 */
package net.miroro.bhaktitomukti

import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel

internal suspend fun rootShellLoadAll(content: ContentViewModel, contact: ContactViewModel) {
    loadAll(content, contact)
}
