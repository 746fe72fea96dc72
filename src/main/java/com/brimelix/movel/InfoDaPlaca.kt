package com.brimelix.movel

/** Uma placa da casa, com seus canais e sensores. */
data class InfoDaPlaca(
    val nome: String,
    val canais: List<Canal>,
    val sensores: List<Sensor>,
)
