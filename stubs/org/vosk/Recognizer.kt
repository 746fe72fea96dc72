// Stand-in for Vosk's Recognizer: it "hears" the audio bytes as UTF-8 text, NUL bytes being
// silence; silence after words ends a phrase. The grammar is taken and not applied.
package org.vosk

import org.json.JSONObject

class Recognizer(modelo: Model, taxa: Float, gramatica: String? = null) {
    private val ouvido = StringBuilder()

    /** true when the chunk ends in silence after words: the phrase is ready in [getResult]. */
    fun acceptWaveForm(dados: ByteArray, tamanho: Int): Boolean {
        if (tamanho <= 0) return false
        ouvido.append(String(dados, 0, tamanho, Charsets.UTF_8).replace("\u0000", " "))
        return dados[tamanho - 1] == 0.toByte() && ouvido.isNotBlank()
    }

    fun close() { ouvido.clear() }

    fun getResult(): String = JSONObject().put("text", frase()).toString().also { ouvido.clear() }
    fun getPartialResult(): String = JSONObject().put("partial", frase()).toString()

    private fun frase() = ouvido.trim().split(Regex("\\s+")).joinToString(" ")
}
