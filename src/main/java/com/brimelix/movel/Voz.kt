package com.brimelix.movel

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class Voz(ctx: Context) {

    private var pronta = false
    /** O id da fala atual e o que fazer quando ela terminar, trocados juntos. */
    private val aoTerminar = AtomicReference<Pair<String, () -> Unit>?>()
    /**
     * Volume 80 on a 0–100 scale.
     */
    private val bipe = ToneGenerator(AudioManager.STREAM_MUSIC, 80)

    private lateinit var tts: TextToSpeech

    init {
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.language = Locale("pt", "BR")

                // tenta escolher uma voz masculina local se o aparelho oferecer
                tts.voices
                    ?.filter { it.locale.language == "pt" && !it.isNetworkConnectionRequired }
                    ?.firstOrNull { it.name.contains("male", ignoreCase = true) &&
                                    !it.name.contains("female", ignoreCase = true) }
                    ?.let { tts.voice = it }

                tts.setSpeechRate(1.05f)
                pronta = true
            }
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // Only the current utterance's callback runs, and only once: it is cleared as it is
            // taken, and an older utterance ending late is ignored.
            override fun onDone(id: String?) {
                aoTerminar.get()?.takeIf { it.first == id && aoTerminar.compareAndSet(it, null) }?.second?.invoke()
            }
            @Deprecated("antigo")
            override fun onError(id: String?) = onDone(id)
        })
    }

    fun falar(texto: String, depois: () -> Unit) {
        // Before initialization succeeds, or with blank text, the callback runs at once so the
        // caller's flow never stalls.
        if (!pronta || texto.isBlank()) {
            depois()
            return
        }
        val id = "jarvis-${System.nanoTime()}"
        aoTerminar.set(id to depois)
        // A fresh id per call matters because the progress listener only reports utterances that
        // carry an id; QUEUE_FLUSH drops anything still queued.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    fun bipar() {
        runCatching { bipe.startTone(ToneGenerator.TONE_PROP_BEEP2, 150) }
    }

    fun calar() {
        runCatching { tts.stop() }
    }

    fun desligar() {
        runCatching {
            tts.shutdown()
            bipe.release()
        }
    }
}
