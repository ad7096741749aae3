package net.miroro.bhaktitomukti

import kotlinx.coroutines.runBlocking
import net.miroro.bhaktitomukti.core.ClientIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityTest : StubbedAppTest() {
    @Test
    fun savedIdIsReusedWithNoRequestAndRenewMintsANewOne() = runBlocking {
        fun minted() = stub.requests.count { it == "POST /api/v1/clients" }
        val first = ClientIdentity.obtain(context)
        assertEquals(first, ClientIdentity.obtain(context))
        assertEquals(1, minted())
        val renewed = ClientIdentity.renew(context)
        assertNotEquals(first, renewed)
        assertEquals(renewed, ClientIdentity.saved(context))
        assertEquals(2, minted())
    }
}
