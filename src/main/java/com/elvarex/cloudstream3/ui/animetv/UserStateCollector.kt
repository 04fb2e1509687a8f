/*
 * Calls the model's refreshUserState on each emitted Long and uses the value only as a trigger.
 */
package com.elvarex.cloudstream3.ui.animetv

import kotlinx.coroutines.flow.FlowCollector

internal class UserStateCollector(
    private val model: AnimeTvHomeViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.refreshUserState()
    }
}
