/*
 * Returns the JVM's current default time zone on every invocation.
 */
package com.elvarex.cloudstream3.contentlayer.schedule

import java.time.ZoneId

internal object ScheduleZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
