package com.brimelix.movel

import org.json.JSONArray

/**
 * Memória curta e simples: uma lista de frases que o Jarvis cola no contexto.
 */
class Lembrancas {

    private val fatos = mutableListOf<String>()

    fun getFatos(): List<String> = fatos

    /** Guarda um fato (sem repetir). Devolve o que aconteceu, para o Jarvis falar. */
    fun guardar(fato: String): String {
        // Compared after trimming and truncation, ignoring case, so "Café" and "café" count as one
        // fact.
        val f = fato.trim().take(TAMANHO)
        if (f.isEmpty()) return "nada para lembrar"
        if (fatos.any { it.equals(f, ignoreCase = true) }) return "já estava guardado"
        fatos.add(f)
        while (fatos.size > TETO) fatos.removeAt(0)   // a mais velha sai (FIFO)
        return "guardado"
    }

    /** Texto que o Jarvis cola no contexto. */
    fun paraOContexto(): String =
        if (fatos.isEmpty()) "" else "Lembranças: " + fatos.joinToString("; ")

    // --- Persistência (um JSON simples) --------------------------------------

    fun paraJson(): String = JSONArray(fatos).toString()

    fun deJson(texto: String?) {
        fatos.clear()
        // Text that is not a JSON array leaves the list empty, since it was cleared first.
        val arr = runCatching { JSONArray(texto ?: "[]") }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            // Blank entries are skipped, and long ones are cut to TAMANHO as in guardar.
            arr.optString(i).takeIf { it.isNotBlank() }?.let { fatos.add(it.take(TAMANHO)) }
        }
        while (fatos.size > TETO) fatos.removeAt(0)
    }

    companion object {
        const val TETO = 40        // quantas lembranças no máximo
        const val TAMANHO = 200    // tamanho de cada uma (no contexto)
    }
}
