/*
 * Immutable value pairing a provider id with a name; data class equality compares both fields.
 */
package com.elvarex.cloudstream3.ui.animetv

data class WolfSourceChoice(
    val providerId: String,
    val name: String,
)
