/*
 * Lets the user pick one provider by name in a single-choice dialog. The pick is stored as the
 * preferred source for every MediaKind, while the preselected entry comes from the Anime
 * preference.
 */
package com.elvarex.cloudstream3.ui.settings

import android.app.Activity
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.contentlayer.MediaKind
import com.elvarex.cloudstream3.ui.wolf.WolfSourcePreference
import com.elvarex.cloudstream3.utils.SingleSelectionHelper

/** The source priority choice: the source picked is tried first when playing, in every catalogue. */
fun showSourcePriorityDialog(activity: Activity?) {
    activity ?: return
    val names = APIHolder.apis.withLock { APIHolder.apis.map { it.name.trim() } }
    activity.runOnUiThread {
        // A stored name that is not among the providers gives -1 as the preselected index.
        SingleSelectionHelper.showDialog(
            activity, names, names.indexOf(WolfSourcePreference.get(activity, MediaKind.Anime)),
            activity.getString(R.string.source_priority), false, {}
        ) { index -> MediaKind.entries.forEach { WolfSourcePreference.set(activity, it, names[index]) } }
    }
}
