package com.elvarex.cloudstream3.ui.settings.extensions

/** A repository the user added: its name and icon as its repo.json gave them, and that file's [url]. */
data class RepositoryData(
    val iconUrl: String?,
    val name: String,
    val url: String,
)
