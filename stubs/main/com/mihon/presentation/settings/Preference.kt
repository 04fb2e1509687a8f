// Stand-in for the outside settings library (com.mihon.presentation.settings): no registry serves it.
// The preference kinds the app builds, each holding its value in a MutableState, and one row for each.
package com.mihon.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import com.mihon.material.padding
import kotlinx.collections.immutable.ImmutableList
import kotlin.math.roundToInt

sealed class Preference {
    abstract val title: String

    class PreferenceGroup(
        override val title: String,
        val visible: Boolean = true,
        val preferences: ImmutableList<PreferenceItem>,
    ) : Preference()

    sealed class PreferenceItem : Preference() {
        abstract val summary: String?
        abstract val icon: Painter?
        open val visible: Boolean = true

        class TextPreference(
            override val title: String,
            override val summary: String? = null,
            override val icon: Painter? = null,
            val onClick: () -> Unit,
        ) : PreferenceItem()

        class SwitchPreference(
            val pref: MutableState<Boolean>,
            override val visible: Boolean = true,
            override val title: String,
            override val summary: String? = null,
            override val icon: Painter? = null,
        ) : PreferenceItem()

        /** [summary] may hold "%s", which shows the chosen entry; without a summary the entry is shown. */
        class ListPreference<T>(
            val pref: MutableState<T>,
            val entries: Map<T, String>,
            override val title: String,
            override val summary: String? = null,
            override val icon: Painter? = null,
        ) : PreferenceItem()

        class SliderPreference(
            val pref: MutableState<Int>,
            override val title: String,
            override val summary: String? = null,
            val valueRange: IntRange,
            override val icon: Painter? = null,
        ) : PreferenceItem()
    }
}

@Composable
internal fun PreferenceRow(item: Preference.PreferenceItem) {
    val open = remember { mutableStateOf(false) }
    val base = Modifier.fillMaxWidth()
    val modifier = when (item) {
        is Preference.PreferenceItem.TextPreference -> base.clickable(onClick = item.onClick)
        is Preference.PreferenceItem.SwitchPreference ->
            base.toggleable(item.pref.value) { item.pref.value = it }
        is Preference.PreferenceItem.ListPreference<*> -> base.clickable { open.value = true }
        is Preference.PreferenceItem.SliderPreference -> base
    }
    val summary = when (item) {
        is Preference.PreferenceItem.ListPreference<*> -> item.entries[item.pref.value].orEmpty().let { chosen ->
            item.summary?.replace("%s", chosen) ?: chosen
        }
        is Preference.PreferenceItem.SliderPreference -> listOfNotNull(item.pref.value.toString(), item.summary).joinToString("\n")
        else -> item.summary
    }
    Row(modifier.padding(MaterialTheme.padding.medium), verticalAlignment = Alignment.CenterVertically) {
        val icon = item.icon
        if (icon != null) Icon(icon, null, Modifier.size(24.dp)) else Spacer(Modifier.size(24.dp))
        Spacer(Modifier.size(MaterialTheme.padding.medium))
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.bodyLarge)
            if (!summary.isNullOrEmpty()) {
                Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (item is Preference.PreferenceItem.SliderPreference) {
                val range = item.valueRange
                Slider(
                    value = item.pref.value.toFloat(),
                    onValueChange = { item.pref.value = it.roundToInt() },
                    valueRange = range.first.toFloat()..range.last.toFloat(),
                    steps = (range.last - range.first - 1).coerceAtLeast(0),
                )
            }
        }
        if (item is Preference.PreferenceItem.SwitchPreference) Switch(item.pref.value, onCheckedChange = null)
    }
    if (open.value && item is Preference.PreferenceItem.ListPreference<*>) {
        @Suppress("UNCHECKED_CAST")
        ListDialog(item as Preference.PreferenceItem.ListPreference<Any?>) { open.value = false }
    }
}

@Composable
private fun ListDialog(item: Preference.PreferenceItem.ListPreference<Any?>, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {},
        title = { Text(item.title) },
        text = {
            Column {
                item.entries.forEach { (key, name) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { item.pref.value = key; close() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(key == item.pref.value, onClick = null)
                        Text(name, Modifier.padding(MaterialTheme.padding.medium))
                    }
                }
            }
        },
    )
}
