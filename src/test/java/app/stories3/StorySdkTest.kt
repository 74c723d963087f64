/*
 * Shows that StorySdk.initialize decides reuse by account. A second call with the same account
 * keeps the first instance, along with its original key and environment. A new account builds a
 * fresh instance whose key, account and base URL follow the new arguments and are written to the
 * settings preferences. The first instance is backed by the generated Room database, which opens
 * and returns no template.
 */
package app.stories3

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.calbedex.android_sdk.db.CytezoDatabase_Impl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorySdkTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun initializeKeepsTheInstanceForTheSameAccountAndReplacesItForAnother() {
        StorySdk.initialize(context, "key-1", "account-1", Environment.EU)
        val first = StorySdk.instance
        assertTrue(first.database is CytezoDatabase_Impl)
        // the real database opens and answers
        assertNull(runBlocking { first.database.getBaseTemplateDao().getBaseTemplate() })

        // Only the account decides reuse, so key-2 and US are ignored by this call.
        StorySdk.initialize(context, "key-2", "account-1", Environment.US)
        assertSame(first, StorySdk.instance)
        assertEquals("key-1", StorySdk.instance.getStoredApiKey())
        assertEquals(Environment.EU, StorySdk.instance.environment)

        StorySdk.initialize(context, "key-3", "account-2", Environment.DEV)
        assertNotSame(first, StorySdk.instance)
        assertEquals("key-3", StorySdk.instance.getStoredApiKey())
        assertEquals("account-2", StorySdk.instance.getStoredAccountId())
        assertEquals(Environment.DEV.getBaseUrl(), StorySdk.instance.getBaseUrl())
        // The preferences file name and key names here must match what the SDK writes.
        val stored = context.getSharedPreferences("cytezo-settings", Context.MODE_PRIVATE)
        assertEquals("key-3", stored.getString("api_key", null))
        assertEquals("account-2", stored.getString("accountId", null))
    }
}
