package com.brimelix.movel

/**
 * Uma placa da casa que este celular comanda: nome, endereço IP e token.
 */
data class Placa(
    val nome: String,
    val ip: String,
    val token: String,
)
