package net.miroro.bhaktitomukti

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel

// Starts a load for every source whose refresh policy is due; after a redirect only the generic feed is refreshed.
internal suspend fun CoroutineScope.rootShellRefresh(
    content: ContentViewModel,
    redirected: Boolean,
    contact: ContactViewModel,
) {
    // Each due source gets its own child coroutine, so the loads run concurrently and this returns
    // before they finish.
    if (content.genericPolicy.isDue) {
        launch { content.loadGeneric() }
    }
    if (!redirected && content.myfeedPolicy.isDue) {
        launch { content.loadMyfeed() }
    }
    if (!redirected && contact.policy.isDue) {
        launch { contact.load() }
    }
}
