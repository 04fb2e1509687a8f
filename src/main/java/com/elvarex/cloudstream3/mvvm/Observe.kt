package com.elvarex.cloudstream3.mvvm

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData

/** Observes [liveData] for as long as the fragment's view lives. */
fun <T> Fragment.observe(liveData: LiveData<T>, action: (T) -> Unit) {
    liveData.observe(viewLifecycleOwner) { action(it) }
}
