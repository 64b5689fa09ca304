/*
 * Registers window layout consumers through WindowLayoutAdapter, including a duplicate and a
 * removal, then runs DataMigrationAdapter with a working block and with a throwing one.
 */
package examples

import android.app.Activity
import android.os.Looper
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import app.datastore.DataMigrationAdapter
import app.window.WindowLayoutAdapter
import U0.d_2
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the window layout adapter in an activity, then the data migration adapter. */
@RunWith(RobolectricTestRunner::class)
class WindowDataExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = WindowLayoutAdapter(WindowInfoTracker.getOrCreate(activity))
        val first = Consumer<WindowLayoutInfo> { println("first consumer received $it") }
        val second = Consumer<WindowLayoutInfo> { println("second consumer received $it") }
        println("adding the first consumer twice and the second once")
        adapter.addListener(activity, activity.mainExecutor, first)
        // Adds the same consumer a second time, so the output shows whether the adapter delivers
        // to it once or twice.
        adapter.addListener(activity, activity.mainExecutor, first)
        adapter.addListener(activity, activity.mainExecutor, second)
        // Consumers run on the main executor, so draining the main looper lets pending deliveries
        // print.
        shadowOf(Looper.getMainLooper()).idle()
        println("removing the second consumer")
        adapter.removeListener(second)
        shadowOf(Looper.getMainLooper()).idle()

        val values = listOf(d_2(), d_2())
        // indexOf compares with equals, so if the two instances are equal, both print #1.
        val migration = DataMigrationAdapter { value: d_2 -> "new data for value #${values.indexOf(value) + 1}" }
        runBlocking {
            values.forEach { println("migration result: ${migration.a(it)}") }
            val failing = DataMigrationAdapter<String> { throw IllegalStateException("no data") }
            // Only IllegalStateException is caught; any other exception thrown from a fails the
            // test.
            try {
                failing.a(values[0])
            } catch (e: IllegalStateException) {
                println("the failing block reached the caller: $e")
            }
        }
    }
}
