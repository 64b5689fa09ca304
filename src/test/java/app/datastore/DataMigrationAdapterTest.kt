/*
 * Checks how DataMigrationAdapter treats its block. The list the block builds must come back
 * holding the very value passed in, and an exception the block throws must reach the caller with
 * its message intact.
 */
package app.datastore

import U0.d_2
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DataMigrationAdapterTest {
    @Test
    fun returnsTheBlocksDataForTheValue() = runBlocking {
        val value = d_2()
        val adapter = DataMigrationAdapter { given: d_2 -> listOf(given) }
        assertSame(value, adapter.a(value).single())
    }

    @Test
    fun exceptionFromTheBlockReachesTheCaller() = runBlocking {
        val adapter = DataMigrationAdapter<String> { throw IllegalStateException("broken") }
        val error = runCatching { adapter.a(d_2()) }.exceptionOrNull()
        assertEquals("broken", error?.message)
    }
}
