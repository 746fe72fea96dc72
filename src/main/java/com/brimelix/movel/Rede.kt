package com.brimelix.movel

/**
 * Um GET pela URL inteira.
 *
 * Contrato: devolve o CORPO da resposta quando veio HTTP 2xx; lança exceção
 * quando não veio (recusa de conexão, tempo esgotado, outro status).
 */
interface Rede {
    /**
     * esperaMs is a timeout in milliseconds; failures arrive as exceptions.
     */
    fun get(endereco: String, esperaMs: Int): String
}
