/*
 * Compares map entries by the checkedAtMs of their identity-record values.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

// Orders identity record entries by checkedAtMs, newest first.
internal class ScheduleExportComparator<T> : Comparator<Map.Entry<*, *>> {
    /**
     * Putting o1's value first reverses natural order, so 200 sorts before 100; a value that is
     * not an IdentityRecord throws ClassCastException.
     */
    override fun compare(
        o: Map.Entry<*, *>,
        o1: Map.Entry<*, *>,
    ): Int = compareValues(
            (o1.value as ScheduleService.IdentityRecord).checkedAtMs,
            (o.value as ScheduleService.IdentityRecord).checkedAtMs,
        )
}
