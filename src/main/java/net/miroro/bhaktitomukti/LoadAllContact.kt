/*
 * Suspending wrapper that forwards to the contact view model's load call.
 */
package net.miroro.bhaktitomukti

import net.miroro.bhaktitomukti.vm.ContactViewModel

internal suspend fun loadAllContact(contact: ContactViewModel) {
    contact.load()
}
