package app.flow

import androidx.core.util.Consumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects multiple [Flow]s and forwards their emissions to registered [Consumer]s
 *
 * @see startCollecting
 * @see stopCollecting
 */
class FlowCollectorRegistry {

    /**
     * One job per consumer, keyed by the consumer's equals/hashCode; every read and write of this
     * map holds lock.
     */
    private val consumerJobs = mutableMapOf<Consumer<*>, Job>()
    private val lock = ReentrantLock()

    /**
     * When [startCollecting] is called, a [Job] will be launched in a [CoroutineScope] to begin collecting from
     * [flow]. As the [flow] emits values, they will be forwarded to [consumer] via [Consumer#accept].
     * A [consumer] that is already registered is left unchanged.
     *
     * @param executor The [Executor] used to start a [CoroutineScope]
     * @param consumer The [Consumer] to receive forwarded [Flow] emissions
     * @param flow The [Flow] to collect
     *
     * @see FlowCollectorRegistry
     * @see stopCollecting
     */
    fun <T> startCollecting(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            // A second registration of the same consumer is ignored, including its flow and
            // executor, until stopCollecting removes it.
            if (consumerJobs[consumer] == null) {
                // Each registration gets its own scope, so cancelling one consumer's job never
                // stops another's.
                val scope = CoroutineScope(executor.asCoroutineDispatcher())
                val job = scope.launch {
                    flow.collect(ConsumerForwarder(consumer))
                }
                consumerJobs[consumer] = job
            }
        }
    }

    /**
     * Stops collecting from the [Flow] previously registered with this [Consumer].
     *
     * @param consumer The [Consumer] to remove
     * @see FlowCollectorRegistry
     * @see startCollecting
     */
    fun stopCollecting(consumer: Consumer<*>) {
        lock.withLock {
            // Cancel before removing so the collector stops; an unknown consumer is a no-op.
            consumerJobs[consumer]?.cancel()
            consumerJobs.remove(consumer)
        }
    }

    /**
     * Collects a [Flow] and forwards the events to [Consumer.accept]
     */
    private class ConsumerForwarder<T>(
        private val consumer: Consumer<T>
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            consumer.accept(value)
        }
    }
}
