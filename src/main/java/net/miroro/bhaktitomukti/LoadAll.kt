package net.miroro.bhaktitomukti

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel

/**
 * Loads the feed and the conversations together, and returns when both are done.
 */
internal suspend fun loadAll(content: ContentViewModel, contact: ContactViewModel) = coroutineScope {
    launch { loadAllContent(content) }
    launch { loadAllContact(contact) }
}
