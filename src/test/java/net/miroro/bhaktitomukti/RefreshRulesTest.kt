/*
 * Tests when RefreshPolicy counts a load as due, and which loads rootShellRefresh starts with the
 * home redirected and then without.
 */
package net.miroro.bhaktitomukti

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.ClientIdentity
import net.miroro.bhaktitomukti.core.NetworkClient
import net.miroro.bhaktitomukti.vm.ContactViewModel
import net.miroro.bhaktitomukti.vm.ContentViewModel
import net.miroro.bhaktitomukti.vm.RefreshPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshRulesTest : StubbedAppTest() {
    @Test
    fun policyIsDueUntilLoadedAndAgainAfterItsInterval() {
        val policy = RefreshPolicy(60)
        assertTrue(policy.isDue)
        // A null interval from the server keeps the 60 seconds the policy was built with.
        policy.loaded(null)
        assertEquals(60, policy.interval)
        assertFalse(policy.isDue)
        // An interval of 1 second: not due at once, due again after 1.05 seconds of real time.
        policy.loaded(1)
        assertFalse(policy.isDue)
        Thread.sleep(1_050)
        assertTrue(policy.isDue)
        // An interval of 0 does not make the policy due after a second.
        policy.loaded(0)
        Thread.sleep(1_050)
        assertFalse(policy.isDue)
    }

    @Test
    fun refreshStartsOnlyWhatIsDueAndOnlyGenericWhenRedirected() = runBlocking {
        NetworkClient.clientId = ClientIdentity.obtain(context)
        val content = ContentViewModel()
        val contact = ContactViewModel()
        // coroutineScope returns only once all work rootShellRefresh launched in it is done, so
        // the timestamps read below are final.
        coroutineScope { rootShellRefresh(content, redirected = true, contact) }
        val genericLoadedAt = content.genericPolicy.lastLoadedAt
        assertNotNull(genericLoadedAt)
        assertNull(content.myfeedPolicy.lastLoadedAt)
        assertNull(contact.policy.lastLoadedAt)

        // Generic was just loaded and is not due, so only myfeed and conversations load now; the
        // counts below show each endpoint was asked once.
        coroutineScope { rootShellRefresh(content, redirected = false, contact) }
        assertEquals(genericLoadedAt, content.genericPolicy.lastLoadedAt)
        assertNotNull(content.myfeedPolicy.lastLoadedAt)
        assertNotNull(contact.policy.lastLoadedAt)
        assertEquals(listOf(1, 1, 1), listOf("generic", "myfeed", "conversations").map { path ->
            stub.requests.count { it == "GET /api/v1/$path" }
        })
    }
}
