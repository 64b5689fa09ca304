package app.window

import android.app.Activity
import androidx.core.util.Consumer
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import app.flow.FlowCollectorRegistry
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.Flow

/**
 * Collects a [Flow] in a [CoroutineScope] created by the [Activity]'s `runOnUiThreadExecutor`
 * property so that the [Flow] can be forwarded to [Consumer] implementations
 * using [addListener]
 *
 * @see addListener
 * @see removeListener
 */
public class WindowLayoutAdapter(
    private val windowTracker: WindowInfoTracker,
    private val flowRegistry: FlowCollectorRegistry
) : WindowInfoTracker {

    /**
     * This constructor builds a private registry, so listeners are never shared with another
     * adapter.
     */
    public constructor(
        windowTracker: WindowInfoTracker
    ) : this(windowTracker, FlowCollectorRegistry())

    /**
     * A [Flow] of [WindowLayoutInfo] updates for a given [Activity].
     * @param activity a proxy for the visual window.
     * @return the [Flow] provided by the wrapped tracker.
     * @see WindowInfoTracker
     */
    override fun windowLayoutInfo(activity: Activity): Flow<WindowLayoutInfo> {
        // Straight delegation; no buffering, deduplication or threading is added here.
        return windowTracker.windowLayoutInfo(activity)
    }

    /**
     * Launches a [CoroutineScope] created by the [Activity]'s `runOnUiThreadExecutor`
     * property so that [windowLayoutInfo] can be forwarded to the [Consumer] implementation
     * using this function.

     * @param activity a proxy for the visual window.
     * @param runOnUiThreadExecutor The `runOnUiThreadExecutor` property from [Activity]
     * @param consumer The [Consumer] of updates to [WindowLayoutInfo]
     * @see removeListener
     */
    public fun addListener(
        activity: Activity,
        runOnUiThreadExecutor: Executor,
        consumer: Consumer<WindowLayoutInfo>
    ) {
        // The flow is fetched on every call, even for an already registered consumer, whose
        // registration the registry keeps; collecting starts only inside startCollecting.
        val flow = windowLayoutInfo(activity)
        flowRegistry.startCollecting(
            executor = runOnUiThreadExecutor,
            consumer = consumer,
            flow = flow
        )
    }

    /**
     * Stops the [CoroutineScope] for the provided [Consumer].
     * @param consumer The [Consumer] to remove
     * @see addListener
     */
    public fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        // Removing a consumer that was never added does nothing.
        flowRegistry.stopCollecting(consumer)
    }
}
