/*
 * Builds a plain text list of repositories and plugins inside the layout's extensions_list
 * container once the view exists. Each repository gets a header line with its name and URL. Under
 * it come the online plugins whose repositoryUrl equals that URL. Local plugins follow under their
 * own heading. One empty-state line appears only when there are neither repositories nor local
 * plugins.
 */
package com.elvarex.cloudstream3.ui.settings.extensions

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.plugins.PluginData
import com.elvarex.cloudstream3.plugins.PluginManager
import com.elvarex.cloudstream3.plugins.RepositoryManager

/** Settings' providers entry: each installed repository with its plugins, then the local plugins. */
class ExtensionsFragment : Fragment(R.layout.fragment_extensions) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LinearLayout>(R.id.extensions_list)
        // Each call appends one TextView; top is the padding above it in pixels, 24 for headers
        // and 4 for plugin rows.
        fun line(text: String, color: Int, top: Int) = list.addView(TextView(requireContext()).apply {
            this.text = text
            setTextColor(requireContext().getColor(color))
            setPadding(0, top, 0, 0)
        })
        fun plugin(p: PluginData) = line(getString(R.string.extensions_plugin, p.internalName, p.version), R.color.wolf_nav_text_dim, 4)

        val repositories = RepositoryManager.getRepositories()
        val online = PluginManager.getPluginsOnline()
        for (repo in repositories) {
            line("${repo.name}\n${repo.url}", R.color.wolf_nav_text, 24)
            // Matching is exact string equality, so an online plugin whose repositoryUrl equals no
            // listed repository URL appears under none of them.
            online.filter { it.repositoryUrl == repo.url }.forEach(::plugin)
        }
        val local = PluginManager.getPluginsLocal()
        if (local.isNotEmpty()) line(getString(R.string.extensions_local), R.color.wolf_nav_text, 24)
        local.forEach(::plugin)
        if (repositories.isEmpty() && local.isEmpty()) line(getString(R.string.extensions_empty), R.color.wolf_nav_text_dim, 24)
    }
}
