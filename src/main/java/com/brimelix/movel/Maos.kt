package com.brimelix.movel

/**
 * As "mãos" do Jarvis: alguém executa a ferramenta pedida e diz o que aconteceu.
 */
interface Maos {

    /**
     * Faz a ferramenta [nome] com os [args] que o Jarvis enviou.
     * Nos argumentos chegam texto, número e booleano, já decodificados do JSON.
     * Devolve o resultado como texto para o Jarvis falar.
     */
    fun fazer(nome: String, args: Map<String, Any>): String
}
