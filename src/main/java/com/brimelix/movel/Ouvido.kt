package com.brimelix.movel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Modo de espera por NOME: o Ouvido fica numa escuta leve (Vosk, offline)
 * procurando apenas as palavras de ativação (o padrão e as que aprendeu).
 *
 * Também aprende a VOZ do dono: dos nomes que ouviu, pega os
 * mais repetidos e passa a procurar por eles também (fica mais
 * afiado com o uso, sem tocar em código).
 */
class Ouvido(private val ctx: Context) {

    private var modelo: Model? = null
    private var servico: SpeechService? = null
    private var reconhecedor: Recognizer? = null
    private val pasta = File(ctx.filesDir, "modelo-pt")
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Either model layout counts as ready.
     */
    fun modeloPronto(): Boolean =
        File(pasta, "am/final.mdl").exists() || File(pasta, "final.mdl").exists()

    /** Baixa e prepara o modelo (uma vez só). Deve rodar FORA da thread de UI. */
    @Throws(IOException::class)
    fun prepararModelo(progresso: (String) -> Unit) {
        if (!modeloPronto()) {
            progresso("Baixando o ouvido (uns 40 MB, uma vez só)…")
            val zip = File(ctx.cacheDir, "modelo.zip")
            URL(Jarvis.prefs(ctx).getString("enderecoDoModelo", null) ?: ENDERECO_DO_MODELO).openStream().use { entrada ->
                FileOutputStream(zip).use { saida -> entrada.copyTo(saida) }
            }
            progresso("Abrindo o ouvido…")
            // This clears leftovers from an earlier partial unpack before extracting.
            pasta.deleteRecursively()
            ZipInputStream(zip.inputStream()).use { zis ->
                var entrada = zis.nextEntry
                while (entrada != null) {
                    // This drops the top-level folder, so the model files land directly in pasta.
                    // The root entry itself yields an empty name and is skipped, and names
                    // containing ".." are skipped too.
                    val nome = entrada.name.substringAfter('/')
                    if (nome.isNotEmpty() && !nome.contains("..")) {
                        val destino = File(pasta, nome)
                        if (entrada.isDirectory) destino.mkdirs()
                        else {
                            destino.parentFile?.mkdirs()
                            FileOutputStream(destino).use { out -> zis.copyTo(out) }
                        }
                    }
                    entrada = zis.nextEntry
                }
            }
            zip.delete()
        }
        // The model is loaded only once per instance, even when the download is skipped.
        if (modelo == null) modelo = Model(pasta.absolutePath)
    }

    // ---- gatilhos: o Jarbas aprende os nomes de ouvir do dono ----

    fun gatilhos(): List<String> {
        val guardados = Jarvis.prefs(ctx)
            .getString("gatilhos", null)?.let {
                runCatching { val a = JSONArray(it); (0 until a.length()).map(a::getString) }
                    .getOrNull()
            }
        // An empty or unreadable stored list falls back to the default trigger.
        return guardados?.takeIf { it.isNotEmpty() } ?: GATILHO_PADRAO
    }

    fun guardarGatilhos(lista: List<String>) {
        Jarvis.prefs(ctx).edit()
            .putString("gatilhos", JSONArray(lista).toString()).apply()
    }

    /** Escuta até ouvir algum gatilho; entrega a cauda (o resto da frase) já em minúsculas. */
    fun esperarONome(aoOuvir: (String) -> Unit) {
        parar()
        val mdl = modelo ?: return
        val lista = gatilhos()
        // The grammar holds only the trigger words plus "[unk]", so other speech can come out as
        // "[unk]" instead of being forced onto a trigger. That is why "[unk]" is stripped from the
        // tail before delivery.
        val vocab = JSONArray((lista.flatMap { it.split(" ") }.distinct()) + "[unk]").toString()

        val recon = Recognizer(mdl, 16000f, vocab)
        val servico = SpeechService(recon, 16000f)
        servico.startListening(object : RecognitionListener {
            override fun onPartialResult(h: String?) = ver(h, "partial")
            override fun onResult(h: String?) = ver(h, "text")
            override fun onFinalResult(h: String?) = ver(h, "text")
            override fun onError(e: Exception?) {}
            override fun onTimeout() {}
            private var ouviu = false

            private fun ver(json: String?, campo: String) {
                val texto = runCatching { JSONObject(json ?: "{}").optString(campo) }.getOrDefault("")
                // Partial results are checked too, so the name can fire before the speaker pauses;
                // the flag keeps later results before the posted stop from firing it again.
                val cauda = acharNome(texto, lista) ?: return
                if (ouviu) return
                ouviu = true
                // This defers stopping the service and calling aoOuvir until after the listener
                // callback returns, and runs both on the main thread.
                principal.post {
                    parar()
                    aoOuvir(cauda.replace("[unk]", "").trim())
                }
            }
        })
        this.servico = servico
        reconhecedor = recon
    }

    /** Escuta LIVRE (o Vosk transcreve tudo) por alguns segundos — para aprender a voz do dono. */
    fun ouvirLivre(segundos: Int, aoTerminar: (String) -> Unit) {
        parar()
        // Without a loaded model, the caller still gets a callback, with an empty string.
        val mdl = modelo ?: return aoTerminar("")
        val recon = Recognizer(mdl, 16000f)
        // The flag ensures aoTerminar runs only once, even when onResult is followed by
        // onFinalResult, onTimeout or onError.
        var entregue = false
        val s = SpeechService(recon, 16000f)
        servico = s
        reconhecedor = recon
        fun entregar(texto: String) {
            if (entregue) return
            entregue = true
            principal.post { parar(); aoTerminar(texto) }
        }
        s.startListening(object : RecognitionListener {
            override fun onResult(h: String?) {
                val t = runCatching { JSONObject(h ?: "{}").optString("text") }.getOrDefault("")
                if (t.isNotBlank()) entregar(t)
            }
            override fun onPartialResult(h: String?) {}
            override fun onFinalResult(h: String?) {
                entregar(runCatching { JSONObject(h ?: "{}").optString("text") }.getOrDefault(""))
            }
            override fun onError(e: Exception?) = entregar("")
            override fun onTimeout() = entregar("")
        }, segundos * 1000)
    }

    fun parar() {
        // stop and shutdown can throw, and servico is cleared regardless. The recognizer is
        // closed after the service has stopped using it.
        servico?.let { runCatching { it.stop(); it.shutdown() } }
        servico = null
        reconhecedor?.let { runCatching { it.close() } }
        reconhecedor = null
    }

    /** Escuta uma vez só (reconhecedor do sistema) e sai: o áudio NÃO fica aberto. */
    fun ouvirOPedido(aoOuvir: (String?) -> Unit) {
        parar()
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) { aoOuvir(null); return }
        val rec = SpeechRecognizer.createSpeechRecognizer(ctx)
        // Any mix of results and errors reaches aoOuvir only once, and the recognizer is destroyed
        // first.
        var pronto = false
        fun uma(texto: String?) {
            if (pronto) return
            pronto = true
            runCatching { rec.destroy() }
            aoOuvir(texto)
        }
        rec.setRecognitionListener(object : android.speech.RecognitionListener {
            override fun onResults(b: Bundle?) =
                uma(b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
            override fun onError(erro: Int) = uma(null)
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(b: Bundle?) {}
            override fun onEvent(t: Int, b: Bundle?) {}
        })
        rec.startListening(Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        })
    }

    companion object {
        const val ENDERECO_DO_MODELO =
            "https://alphacephei.com/vosk/models/vosk-model-small-pt-0.3.zip"

        val GATILHO_PADRAO = listOf("jarbas")  // começa com o nome; o resto ele aprende ouvindo

        /** Palavras comuns: não servem de gatilho nem de cauda do nome. */
        private val COMUNS = setOf("o", "a", "e", "é", "já", "de", "do", "da", "que", "um", "uma", "eu", "vi", "ou")

        /**
         * Dos nomes que o Vosk ouviu, escolhe os gatilhos: os que se repetiram
         * (ou todos, se nenhum se repetiu), sempre junto com o padrão.
         */
        fun aprenderGatilho(ouvidos: List<String>): List<String> {
            // fica com as duas primeiras palavras da fala; se a segunda é comum
            // ("jarbas o"), fica só a primeira
            val inicios = ouvidos
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .map { frase ->
                    val pals = frase.split(Regex("\\s+")).take(2)
                    // For example, "Jarbas o" becomes "jarbas", because the second word is common.
                    pals.joinToString(" ")
                        .let { if (it.split(" ").size == 2 && it.split(" ")[1] in COMUNS) it.split(" ")[0] else it }
                }
                .filter { it !in COMUNS }
            if (inicios.isEmpty()) return emptyList()
            val contagem = inicios.groupingBy { it }.eachCount()
            val repetidos = contagem.filter { it.value >= 2 }.keys.toList()
            // For example, ["jarbas", "jarbas", "jarves liga"] gives ["jarbas"]; with no repeats,
            // every start is kept.
            val nomes = (repetidos.ifEmpty { contagem.keys.toList() })
            return (nomes + GATILHO_PADRAO).distinct()
        }

        /** A cauda depois do nome (o resto da frase); null se o nome não apareceu. */
        fun acharNome(texto: String, gatilhos: List<String>): String? {
            // Padding with spaces makes matches whole-word at both ends. For "Ok Jarbas liga a
            // luz" with trigger "jarbas", i = 3 and the substring starts at 3 + 6 + 2 = 11, giving
            // "liga a luz".
            val t = " ${texto.trim().lowercase()} "
            // Longest first, so a two-word trigger such as "jarbas luz" wins over its prefix
            // "jarbas".
            for (gatilho in gatilhos.sortedByDescending { it.length }) {
                val i = t.indexOf(" $gatilho ")
                if (i >= 0) return t.substring(i + gatilho.length + 2).trim()
            }
            return null
        }
    }
}
