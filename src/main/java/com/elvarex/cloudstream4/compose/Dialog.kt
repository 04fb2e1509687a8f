/*
 * Builds Material3 alert dialogs for a yes/no action, a single choice and a multiple choice, along
 * with the shared button and row pieces they use. The selection dialogs copy the incoming
 * selection into remembered state and change only that copy while the user clicks. They pass the
 * result to `confirm` when the confirm button is pressed, or sooner when no confirm text is given.
 * The list-based single-select overload turns its list into an index-keyed map and delegates to
 * the generic version. Every row sends start and end focus moves to the dismiss and confirm
 * buttons through a shared pair of focus requesters.
 */
package com.elvarex.cloudstream4.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.elvarex.cloudstream4.generated.resources.Res
import com.elvarex.cloudstream4.generated.resources.check
import com.mihon.material.padding

import org.jetbrains.compose.resources.painterResource

/**
 * Shows a two-button dialog in which `dismiss` serves both the dismiss button and an outside tap
 * or back press. When `icon` is given, the title becomes a row with a 36dp icon, a medium spacer
 * and the title text.
 */
@Composable
fun ActionDialog(
    title: String,
    text: String,
    icon: Painter? = null,
    confirmText: String,
    dismissText: String,
    dismiss: () -> Unit,
    confirm: () -> Unit
) {
    // The container color is replaced with the theme background, so this dialog matches the
    // selection dialogs' default.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            WhiteButton(confirmText, onClick = confirm)
        },
        dismissButton = {
            BlackButton(dismissText, onClick = dismiss)
        },
        title = {
            if (icon == null) {
                Text(title)
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = icon,
                        null,
                        Modifier.size(36.dp),
                    )
                    Spacer(Modifier.size(MaterialTheme.padding.medium))
                    Text(title)
                }
            }
        },
        text = {
            Text(text)
        },
        containerColor = MaterialTheme.colorScheme.background
    )
}

@Composable
fun WhiteButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Same button as BlackButton except for the color set, which comes from `Colors.whiteButton`.
    BaseButton(text, onClick, Colors.whiteButton, modifier)
}

@Composable
fun BlackButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    BaseButton(text, onClick, Colors.blackButton, modifier)
}

@Composable
fun BaseButton(
    text: String,
    onClick: () -> Unit,
    buttonColors: ButtonColors,
    modifier: Modifier = Modifier,
) {
    // Goes true only when `LocalFocusOutlineDefault` is enabled and the button holds focus. If
    // that local is false, no outline is ever drawn.
    val focused = remember { mutableStateOf(false) }
    val localFocusOutlineDefault = LocalFocusOutlineDefault.current
    // Shadows the parameter so the focus listener is appended after whatever the caller passed in.
    val modifier = modifier.onFocusChanged { newFocus ->
        focused.value = localFocusOutlineDefault && newFocus.hasFocus
    }
    // A focused button gets a 1dp onBackground border, and an unfocused one gets no border at all.
    Button(
        onClick,
        modifier = modifier,
        colors = buttonColors,
        border = if (focused.value) BorderStroke(1.dp, MaterialTheme.colorScheme.onBackground) else null,
    ) {
        AnimatedVisibility(focused.value) {

        }
        Text(text)
    }
}

@Composable
fun SingleSelectDialog(
    modifier: Modifier = Modifier,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = MaterialTheme.colorScheme.background,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    icon: (@Composable () -> Unit)? = null,
    title: String? = null,
    properties: DialogProperties = DialogProperties(),
    entries: List<String>,
    selectedIndex: Int,
    confirmText: String? = null,
    dismissText: String? = null,
    dismiss: () -> Unit,
    confirm: (index: Int) -> Unit,
) {
    // Uses list positions as keys. For example, ["A","B"] becomes {0:"A", 1:"B"}, so repeated
    // labels stay distinct and `confirm` receives an index.
    val pairs = entries.mapIndexed { index, s -> index to s }.associate { it }
    SingleSelectDialog(
        modifier = modifier,
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        tonalElevation = tonalElevation,
        icon = icon,
        title = title,
        properties = properties,
        entries = pairs,
        selectedKey = selectedIndex,
        confirmText = confirmText,
        dismissText = dismissText,
        dismiss = dismiss,
        confirm = confirm
    )
}

@Composable
fun <T> SingleSelectDialog(
    modifier: Modifier = Modifier,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = MaterialTheme.colorScheme.background,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    icon: (@Composable () -> Unit)? = null,
    title: String? = null,
    properties: DialogProperties = DialogProperties(),
    entries: Map<out T, String>,
    selectedKey: T,
    confirmText: String? = null,
    dismissText: String? = null,
    dismiss: () -> Unit,
    confirm: (key: T) -> Unit,
    iconProvider: (@Composable (T, String) -> Unit)? = null
) {
    // Pending choice, seeded once from `selectedKey`. Because `remember` has no keys, a new
    // `selectedKey` passed while the dialog is showing does not reset it.
    val local = remember { mutableStateOf(selectedKey) }
    val painter = painterResource(Res.drawable.check)
    // Two requesters shared by the buttons and every row, so horizontal focus moves from a row
    // land on dismiss (start) or confirm (end).
    val (startRequester, endRequester) = remember { FocusRequester.createRefs() }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (confirmText != null) {
                // Commits the pending key, which is still the original `selectedKey` if the user
                // clicked nothing.
                WhiteButton(
                    confirmText,
                    modifier = Modifier.focusRequester(endRequester),
                    onClick = { confirm(local.value) }
                )
            }
        },
        dismissButton = {
            if (dismissText != null) {
                // Dismissing never calls `confirm`, so any pending change in `local` is dropped.
                BlackButton(
                    dismissText,
                    modifier = Modifier.focusRequester(startRequester),
                    onClick = dismiss
                )
            }
        },
        icon = icon,
        title = title?.let {
            {
                Text(title)
            }
        },
        text = {
            LazyColumn {
                // Map keys are unique, so each one can serve as a stable LazyColumn item key.
                entries.forEach { (key, item) ->
                    item(key = key) {
                        // Without a confirm button a click confirms right away
                        val onClick = remember(confirmText, confirm, key) {
                            {
                                if (confirmText == null) {
                                    confirm(key)
                                } else {
                                    // With a confirm button, a click only moves the highlight. The
                                    // lambda is remembered per key and rebuilt if `confirmText` or
                                    // `confirm` changes.
                                    local.value = key
                                }
                            }
                        }
                        // Remembered per item, so the same focus modifier instance is reused
                        // across recompositions.
                        val modifier = remember(startRequester, endRequester) {
                            Modifier.focusProperties { start = startRequester; end = endRequester }
                        }
                        // A row counts as selected when its key equals the pending key, so exactly
                        // one row is highlighted if the key is in `entries`, and none otherwise.
                        SingleSelectionItem(
                            key == local.value,
                            key,
                            item,
                            modifier,
                            iconProvider,
                            painter,
                            onClick
                        )
                    }
                }
            }
        },
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        tonalElevation = tonalElevation,
        properties = properties,
        modifier = modifier
    )
}

/**
 * Clickable full-width row shared by both selection dialogs. It shows a check mark and
 * onBackground text when selected, and muted onSurfaceVariant text otherwise.
 */
@Composable
fun <T> SingleSelectionItem(
    isSelected: Boolean,
    key: T,
    text: String,
    modifier: Modifier = Modifier,
    iconProvider: (@Composable (T, String) -> Unit)? = null,
    selectedPainter: Painter,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .rounded()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The optional `iconProvider` content sits between the check slot and the text in both
        // branches.
        if (isSelected) {
            Icon(
                selectedPainter,
                null,
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onBackground
            )
            iconProvider?.invoke(key, text)
            Text(
                text,
                modifier = Modifier.padding(15.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            // A blank 24dp slot the size of the check icon, so selected and unselected labels line
            // up.
            Spacer(Modifier.size(24.dp))
            iconProvider?.invoke(key, text)
            Text(
                text,
                modifier = Modifier.padding(15.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
fun <T> MultiSelectDialog(
    modifier: Modifier = Modifier,
    shape: Shape = AlertDialogDefaults.shape,
    containerColor: Color = MaterialTheme.colorScheme.background,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    icon: (@Composable () -> Unit)? = null,
    title: String? = null,
    properties: DialogProperties = DialogProperties(),
    entries: Map<out T, String>,
    selectedKeys: Set<T>,
    confirmText: String? = null,
    dismissText: String? = null,
    dismiss: () -> Unit,
    confirm: (keys: Set<T>) -> Unit,
    iconProvider: (@Composable (T, String) -> Unit)? = null
) {
    // Seeded by walking `entries.keys`, so the list follows entry order and drops selected keys
    // that have no entry. For example, entries {1,2,3} with selection {3,9} gives [3]. Because
    // `remember` has no keys, later changes to `selectedKeys` are ignored while the dialog is
    // open.
    val local = remember { entries.keys.filter { it in selectedKeys }.toMutableStateList() }
    val painter = painterResource(Res.drawable.check)
    val (startRequester, endRequester) = remember { FocusRequester.createRefs() }
    AlertDialog(
        // Without a confirm button, dismissing commits the selection
        onDismissRequest = {
            if (confirmText == null) {
                // `toSet()` hands `confirm` a snapshot rather than the live state list.
                confirm(local.toSet())
            } else {
                dismiss()
            }
        },
        confirmButton = {
            if (confirmText != null) {
                WhiteButton(
                    confirmText,
                    modifier = Modifier.focusRequester(endRequester),
                    onClick = { confirm(local.toSet()) }
                )
            }
        },
        dismissButton = {
            if (dismissText != null) {
                BlackButton(
                    dismissText,
                    modifier = Modifier.focusRequester(startRequester),
                    onClick = dismiss
                )
            }
        },
        icon = icon,
        title = title?.let {
            {
                Text(title)
            }
        },
        text = {
            LazyColumn {
                entries.forEach { (key, item) ->
                    item(key = key) {
                        // Reading the state list here makes this item recompose when its key is
                        // added or removed.
                        val selected = key in local
                        val modifier = remember(startRequester, endRequester) {
                            Modifier.focusProperties { start = startRequester; end = endRequester }
                        }
                        // Keyed on `selected` so the lambda is rebuilt after each toggle. A stale
                        // capture would repeat the same add or remove, and since `add` does no
                        // duplicate check, it relies on this guard.
                        val onClick: () -> Unit = remember(selected, key) {
                            {
                                if (selected) local.remove(key) else local.add(key)
                            }
                        }
                        // Reuses the single-choice row, so both dialogs show a selected entry with
                        // the same check mark.
                        SingleSelectionItem(
                            selected,
                            key,
                            item,
                            modifier,
                            iconProvider,
                            painter,
                            onClick
                        )
                    }
                }
            }
        },
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        tonalElevation = tonalElevation,
        properties = properties,
        modifier = modifier
    )
}
