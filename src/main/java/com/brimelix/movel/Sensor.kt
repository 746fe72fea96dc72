package com.brimelix.movel

/**
 * Um sensor da placa: o que ele é, quanto marca (se marca) e em que unidade.
 */
data class Sensor(
    val id: String,
    val nome: String,
    val valor: Double?,
    val unidade: String,
)
