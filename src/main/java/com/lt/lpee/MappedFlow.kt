/*
 * Turns a numeric source flow into a Boolean flow, mapping on each collect.
 */
package com.lt.lpee

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow<T>(
    private val source: Flow<T>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // MapCollector emits value.toInt() > 0, so 0.5 gives false.
        source.collect(MapCollector(collector))
    }
}
