package app.datastore

import U0.d_2
import U0.e_2

/**
 * Adapts a function to [e_2]. The new data is returned synchronously from a block of code that takes the given
 * value as its argument.
 *
 * @property produceNewData The function used to generate new data
 */
public class DataMigrationAdapter<T>(
    private val produceNewData: (d_2) -> T
) : e_2<T> {

    /**
     * The block runs inline without suspending; anything it throws reaches the caller.
     */
    override suspend fun a(value: d_2): T {
        return produceNewData(value)
    }
}
