package com.brimelix.movel

/**
 * Um canal da placa (um relé, uma tomada): o que ele é e se está ligado (null quando a placa não diz).
 */
data class Canal(
    val id: String,
    val nome: String,
    val estado: Boolean?,
)
