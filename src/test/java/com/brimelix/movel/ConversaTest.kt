/*
 * Runs the whole voice loop through the real JarvisServico under Robolectric. Strings queued in
 * microfone become audio read by ShadowAudioRecord, which the org.vosk Recognizer hears as the
 * wake word. The request itself is delivered through ShadowSpeechRecognizer, the reply comes from
 * a local Claude server, and what was spoken is read from ShadowTextToSpeech. @Before points the
 * prefs at the local servers, installs the audio source and a recognition service, starts the
 * service and waits for the wake-word state. @After stops everything and clears the shared
 * memories.
 */
package com.brimelix.movel

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import substitutos.Claude

/** O laço de voz pelo serviço de verdade: o nome no Vosk, o pedido no reconhecedor do sistema, o Claude substituto. */
@RunWith(RobolectricTestRunner::class)
class ConversaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each audio read takes at most one string from the queue.
     */
    private val microfone = ConcurrentLinkedQueue<String>()  // o que o Vosk vai ouvir
    private val modelo = servirModelo(app)
    private val claude = Claude.iniciar()
    private val servico = Robolectric.buildService(JarvisServico::class.java)

    /**
     * Each call delivers one more start command to the same service controller.
     */
    private fun mandar(acao: String) = servico.withIntent(Intent(app, JarvisServico::class.java).setAction(acao)).startCommand(0, 1)
    private fun falado() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
    private fun dizerAoSistema(texto: String) {
        // The service creates the system recognizer on its own schedule, so this waits for a live
        // one. It then drains the main looper before triggering results, so pending setup has run.
        esperarAte { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { !shadowOf(it).isDestroyed } == true }
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(texto)) })
    }

    @Before fun ligar() {
        Jarvis.prefs(app).edit().putString("chave", "teste")
            .putString("enderecoDaApi", "http://127.0.0.1:${claude.address.port}").commit()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(dados: ByteArray, inicio: Int, tamanho: Int, bloqueia: Boolean): Int {
                // At most tamanho − 1 bytes are copied, so text never overwrites the chunk's last
                // byte. If the buffer starts zeroed, that byte stays NUL, which the org.vosk
                // Recognizer takes as silence ending the phrase. Returning tamanho every time
                // keeps reads from blocking when the queue is empty.
                microfone.poll()?.toByteArray()?.let { it.copyInto(dados, inicio, 0, minOf(it.size, tamanho - 1)) }
                return tamanho
            }
        })
        // Registering a RecognitionService makes the system speech recognizer appear available to
        // the service.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "reconhecedor"; name = "Reconhecedor" } })
        servico.create()
        mandar(JarvisServico.LIGAR)
        // "jarbas" is the trigger shown before any calibration.
        esperarAte { Jarvis.estado == "esperando o nome (jarbas)" }
        // Robolectric does not report TTS initialization by itself, so success is delivered by
        // hand before anything is spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @After fun desligar() {
        servico.destroy()
        claude.stop(0)
        modelo.stop(0)
        // Jarvis is shared across tests, so memories are reset here.
        Jarvis.lembrancas.deJson("[]")
    }

    @Test fun falarLembraUmFato() {
        mandar(JarvisServico.FALAR_AGORA)
        esperarAte { Jarvis.estado == "ouvindo o pedido" }
        // The text is a tool name followed by JSON arguments. The expected spoken reply shows the
        // lembrar tool ran and its result was read aloud.
        dizerAoSistema("lembrar {\"fato\": \"gosto de café\"}")
        esperarAte { Jarvis.estado == "pode falar, chefe (sem o nome)" }
        assertEquals(listOf("gosto de café"), Jarvis.lembrancas.getFatos())
        assertTrue(Jarvis.prefs(app).getString("lembrancas", "")!!.contains("gosto de café"))
        // The context sent with requests ends with the stored memories.
        assertTrue(servico.get().contexto().endsWith("; Lembranças: gosto de café"))
        assertEquals("Resultado: guardado", falado())
        assertEquals(listOf("Você: lembrar {\"fato\": \"gosto de café\"}", "Jarvis: Resultado: guardado"), Jarvis.conversa.takeLast(2))
    }

    @Test fun oNomeSozinhoPedeOPedidoEComTresPalavrasVaiDireto() {
        // The wake word alone makes the service listen for a request.
        microfone.add("jarbas")
        esperarAte { Jarvis.estado == "ouvindo o pedido" }
        // An empty result sends the service back to waiting for the name.
        dizerAoSistema("")
        esperarAte { Jarvis.estado.startsWith("esperando o nome") }
        // The wake word followed by three words goes straight to the request without a second
        // listening step.
        microfone.add("jarbas que horas são agora")
        esperarAte { falado() == "Você pediu: que horas são agora" }
        assertEquals("Você: que horas são agora", Jarvis.conversa.takeLast(2).first())
    }

    @Test fun pararSemChaveECerebroForaDoAr() {
        // With Claude down, "para a música" still gets "Certo, chefe.", while the next request
        // reports that the brain was unreachable.
        claude.stop(0)
        mandar(JarvisServico.FALAR_AGORA)
        dizerAoSistema("para a música")
        esperarAte { falado() == "Certo, chefe." && Jarvis.estado == "pode falar, chefe (sem o nome)" }
        dizerAoSistema("que horas são")
        esperarAte { falado()?.startsWith("Não consegui falar com o cérebro agora, chefe.") == true }
        // The blank key is picked up without restarting the service and yields its own message.
        Jarvis.prefs(app).edit().putString("chave", "").commit()
        esperarAte { Jarvis.estado == "pode falar, chefe (sem o nome)" }
        dizerAoSistema("que horas são")
        esperarAte { falado() == "Chefe, falta pôr a chave do Claude nos ajustes." }
    }

    @Test fun oFimDeUmaFalaAntigaNaoSoltaODepoisDaNova() {
        // A new Voz creates a new TTS instance, so the shadow taken next belongs to it.
        val voz = Voz(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        var depois = 0
        voz.falar("De novo.") { depois++ }
        // onDone alone does not run the callback; depois stays 0 until the main looper runs.
        tts.utteranceProgressListener.onDone("jarvis-0")
        assertEquals(0, depois)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, depois)
    }

    @Test fun calibrarAprendeOsGatilhos() {
        // Calibration asks three times. "jarves" twice and "jarbas o" give the saved list
        // ["jarves","jarbas"]: jarves once, and jarbas without the trailing word, in first-heard
        // order.
        mandar(JarvisServico.CALIBRAR)
        for ((i, fala) in listOf("jarves", "jarves", "jarbas o").withIndex()) {
            esperarAte { Jarvis.estado == "calibrando: diga Jarvis (${i + 1} de 3)" }
            microfone.add(fala)
        }
        esperarAte { Jarvis.estado == "esperando o nome (jarves / jarbas)" }
        // The new trigger works immediately: "jarves" wakes the service.
        assertEquals("[\"jarves\",\"jarbas\"]", JSONArray(Jarvis.prefs(app).getString("gatilhos", "")).toString())
        microfone.add("jarves")
        esperarAte { Jarvis.estado == "ouvindo o pedido" }
    }
}
