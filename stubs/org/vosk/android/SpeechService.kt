// Stand-in for vosk-android's SpeechService: reads 16-bit mono PCM from the microphone with
// AudioRecord on its own thread, hands each chunk to the Recognizer and posts the listener's
// callbacks on the main thread as Vosk's JSON; ends with onTimeout when the timeout runs out.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import kotlin.concurrent.thread
import org.vosk.Recognizer

class SpeechService(private val reconhecedor: Recognizer, taxa: Float) {
    private val principal = Handler(Looper.getMainLooper())
    private val pedaco = ByteArray((taxa * 0.1f).toInt() * 2)  // 0,1 s por leitura
    private val gravador = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, taxa.toInt(),
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pedaco.size * 2,
    )
    @Volatile private var linha: Thread? = null

    fun startListening(ouvinte: RecognitionListener): Boolean = startListening(ouvinte, -1)

    fun startListening(ouvinte: RecognitionListener, timeout: Int): Boolean {
        if (linha != null) return false
        linha = thread { escutar(ouvinte, if (timeout > 0) System.currentTimeMillis() + timeout else Long.MAX_VALUE) }
        return true
    }

    private fun escutar(ouvinte: RecognitionListener, fim: Long) {
        val esta = Thread.currentThread()
        // A callback still queued when stop comes is dropped.
        fun avisar(o: RecognitionListener.() -> Unit) = principal.post { if (linha === esta) ouvinte.o() }
        var parcial = ""
        try {
            gravador.startRecording()
            while (!esta.isInterrupted) {
                if (System.currentTimeMillis() >= fim) { avisar { onTimeout() }; break }
                pedaco.fill(0)
                val lidos = gravador.read(pedaco, 0, pedaco.size)
                if (lidos < 0) { avisar { onError(IOException("o microfone falhou ($lidos)")) }; break }
                if (reconhecedor.acceptWaveForm(pedaco, lidos)) {
                    val r = reconhecedor.getResult().also { parcial = "" }
                    avisar { onResult(r) }
                } else {
                    val p = reconhecedor.getPartialResult()
                    if (p != parcial) { parcial = p; avisar { onPartialResult(p) } }
                }
                Thread.sleep(lidos * 100L / pedaco.size)  // o tempo que o pedaço dura no microfone
            }
        } catch (_: InterruptedException) {
        } finally {
            runCatching { gravador.stop() }
        }
    }

    fun stop(): Boolean {
        val l = linha ?: return false
        linha = null
        l.interrupt()
        l.join(1000)
        return true
    }

    fun shutdown() {
        stop()
        gravador.release()
    }
}
