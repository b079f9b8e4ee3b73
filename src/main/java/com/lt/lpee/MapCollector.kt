package com.lt.lpee

import kotlinx.coroutines.flow.FlowCollector

// Forwards whether each numeric value is positive.
internal class MapCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    /**
     * Throws ClassCastException when a value is not a Number.
     */
    override suspend fun emit(value: T) {
        // toInt truncates first, so 0.9 gives false and Long 4294967296 wraps to 0, giving false.
        collector.emit((value as Number).toInt() > 0)
    }
}
