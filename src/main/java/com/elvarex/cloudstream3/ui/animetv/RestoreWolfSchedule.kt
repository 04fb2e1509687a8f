/*
 * Suspending entry point that only forwards the application to WolfSchedule.restore.
 */
package com.elvarex.cloudstream3.ui.animetv

import android.app.Application

import com.elvarex.cloudstream3.ui.wolf.WolfSchedule

suspend fun restoreWolfSchedule(ctx: Application) {
    WolfSchedule.restore(ctx)
}
