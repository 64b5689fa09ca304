/*
 * Tests two pieces. The first is the window layout adapter over Robolectric's WindowInfoTracker,
 * where layout info arrives through the main looper. The second is FlowCollectorRegistry, which
 * ties each consumer to the collection of one flow. The registry tests assert right after tryEmit
 * with the direct executor, so they rely on delivery having finished inside that call.
 */
package app.window

import android.app.Activity
import android.os.Looper
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import app.flow.FlowCollectorRegistry
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowLayoutAdapterTest {
    /**
     * Runs each task at once on the thread that hands it over.
     */
    private val direct = Executor { it.run() }

    @Test
    fun addedListenerReceivesLayoutInfoUntilRemoved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = WindowLayoutAdapter(WindowInfoTracker.getOrCreate(activity))
        val received = mutableListOf<WindowLayoutInfo>()
        val consumer = Consumer<WindowLayoutInfo> { received.add(it) }

        adapter.addListener(activity, activity.mainExecutor, consumer)
        // Layout info reaches the consumer only after the main looper runs, and here it has no
        // display features.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)
        assertEquals(emptyList<Any>(), received[0].displayFeatures)

        adapter.removeListener(consumer)
        // Adding again after removal gets a fresh first emission, which brings the count to two.
        adapter.addListener(activity, activity.mainExecutor, consumer)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
    }

    @Test
    fun secondAddKeepsFirstRegistrationAndRemoveStopsIt() {
        val registry = FlowCollectorRegistry()
        val first = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val second = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val received = mutableListOf<String>()
        val consumer = Consumer<String> { received.add(it) }

        registry.startCollecting(direct, consumer, first)
        // The same consumer is registered a second time: the first registration must stay, and the
        // second flow must go unheard.
        registry.startCollecting(direct, consumer, second)
        first.tryEmit("from first")
        second.tryEmit("from second")
        assertEquals(listOf("from first"), received)

        registry.stopCollecting(consumer)
        first.tryEmit("after remove")
        assertEquals(listOf("from first"), received)
        // No subscriber is left, which shows that stopping ends the collection itself and not just
        // the delivery.
        assertEquals(0, first.subscriptionCount.value)
    }

    @Test
    fun removingUnknownConsumerLeavesOthersCollecting() {
        val registry = FlowCollectorRegistry()
        val flow = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val received = mutableListOf<String>()
        registry.startCollecting(direct, Consumer<String> { received.add(it) }, flow)

        // A new lambda is a different instance, so it matches no registration.
        registry.stopCollecting(Consumer<String> { })
        flow.tryEmit("still here")
        assertEquals(listOf("still here"), received)
    }
}
