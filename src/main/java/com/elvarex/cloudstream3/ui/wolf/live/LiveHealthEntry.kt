package com.elvarex.cloudstream3.ui.wolf.live

/**
 * Linha por canal no livro de saúde.
 * @param lastAttempt quando aconteceu a última tentativa — base do TTL.
 * @param lastSuccess quando um stream tocou pela última vez.
 * @param failures sequência atual de falhas; zera no sucesso.
 * @param goodStream a URL que provou vida por último — primeira nas tentativas.
 */
data class LiveHealthEntry(
    val lastAttempt: Long = 0L,
    val lastSuccess: Long = 0L,
    val failures: Int = 0,
    val goodStream: String? = null,
)
