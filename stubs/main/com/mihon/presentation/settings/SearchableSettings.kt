// Stand-in for the outside settings library (com.mihon.presentation.settings): no registry serves it.
// A settings screen gives its title and preference groups; Content() renders them as a list.
package com.mihon.presentation.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mihon.material.padding

interface SearchableSettings {
    @Composable
    fun getTitleRes(): String

    @Composable
    fun getPreferences(): List<Preference>
}

/** The title, then each visible group's title and its visible items. */
@Composable
fun SearchableSettings.Content() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(getTitleRes(), Modifier.padding(MaterialTheme.padding.medium), style = MaterialTheme.typography.headlineSmall)
        for (preference in getPreferences()) {
            when (preference) {
                is Preference.PreferenceGroup -> if (preference.visible) {
                    Text(
                        preference.title,
                        Modifier.padding(MaterialTheme.padding.medium),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall
                    )
                    preference.preferences.filter { it.visible }.forEach { PreferenceRow(it) }
                }
                is Preference.PreferenceItem -> if (preference.visible) PreferenceRow(preference)
            }
        }
    }
}
