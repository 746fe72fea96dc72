/*
 * Exercises MaosDoCelular.fazer one tool at a time under Robolectric. Each test checks both the
 * returned sentence and its effect: the started Intent, the torch mode, the music volume or the
 * stored prefs. Most tests use a fresh MaosDoCelular with an empty Casa and Lembrancas.
 * lembrarEGuardarNasPreferencias instead uses the shared Jarvis objects and empties them in
 * finally.
 */
package com.brimelix.movel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.provider.AlarmClock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** As ferramentas do celular, por MaosDoCelular.fazer com os nomes e argumentos que o Cerebro declara. */
@RunWith(RobolectricTestRunner::class)
class MaosTest {
    private val app = RuntimeEnvironment.getApplication()
    private val maos = MaosDoCelular(app, Casa(), Lembrancas())
    /**
     * Returns the next activity Intent started through the application context.
     */
    private fun aberta() = shadowOf(app).nextStartedActivity

    @Test fun abrirAppPeloNomeSemAcento() {
        val camera = ComponentName("com.exemplo.camera", "com.exemplo.camera.Principal")
        // The package gets the label "Câmera" and a MAIN/LAUNCHER activity, so it shows up in a
        // launcher query.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = camera.packageName
            applicationInfo = ApplicationInfo().apply { packageName = camera.packageName; nonLocalizedLabel = "Câmera" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // "camera" without the accent finds "Câmera", and the reply uses the installed label.
        assertEquals("abri o Câmera", maos.fazer("abrir_app", mapOf("nome" to "camera")))
        assertEquals(camera.packageName, aberta().`package` ?: aberta().component?.packageName)
        assertEquals("não achei o app \"banco\" instalado", maos.fazer("abrir_app", mapOf("nome" to "banco")))
    }

    @Test fun alarmeETimer() {
        // Hour 7 and minute 5 are written as "07:05", and the label goes into EXTRA_MESSAGE.
        assertEquals("alarme marcado para 07:05", maos.fazer("alarme", mapOf("hora" to 7, "minuto" to 5, "rotulo" to "remédio")))
        aberta().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(listOf(7, 5, "remédio"), listOf(it.getIntExtra(AlarmClock.EXTRA_HOUR, -1), it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), it.getStringExtra(AlarmClock.EXTRA_MESSAGE)))
        }
        // Without a label, the timer carries "Jarvis" as its message.
        assertEquals("timer de 90 segundos", maos.fazer("timer", mapOf("segundos" to 90)))
        aberta().let {
            assertEquals(AlarmClock.ACTION_SET_TIMER, it.action)
            assertEquals(90, it.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
            assertEquals("Jarvis", it.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        }
        // Hour 24 and a 0-second timer are refused with a sentence instead of an Intent.
        assertEquals("hora inválida", maos.fazer("alarme", mapOf("hora" to 24, "minuto" to 0)))
        assertEquals("duração inválida", maos.fazer("timer", mapOf("segundos" to 0)))
    }

    @Test fun lanterna() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera "0" has no flash, so the torch must go to camera "1", the only one with
        // FLASH_INFO_AVAILABLE.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        assertEquals("lanterna ligada", maos.fazer("lanterna", mapOf("ligar" to true)))
        assertEquals(true, shadowOf(cameras).getTorchMode("1"))
        assertEquals("lanterna desligada", maos.fazer("lanterna", mapOf("ligar" to false)))
        assertEquals(false, shadowOf(cameras).getTorchMode("1"))
    }

    @Test fun volumeNosPassosDoAparelho() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The music stream here tops out at 15 steps, as the 100% case shows. 50% of 15 is 7.5,
        // which lands on step 8.
        assertEquals("volume em 50%", maos.fazer("volume", mapOf("nivel" to 50)))
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // 150 is clamped to 100%, the top step of 15.
        assertEquals("volume em 100%", maos.fazer("volume", mapOf("nivel" to 150)))
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun linksComOTextoCodificado() {
        // Spaces become %20 rather than +, and "ã" is UTF-8 percent-encoded as %C3%A3. WhatsApp
        // keeps only the digits and prefixes 55: "(11) 98765-4321" becomes 5511987654321. The
        // dialer does the same with +, even when the area code is itself 55.
        for ((ferramenta, args, endereco) in listOf(
            Triple("pesquisar", mapOf("texto" to "pão de queijo"), "https://www.google.com/search?q=p%C3%A3o%20de%20queijo"),
            Triple("mapa", mapOf("lugar" to "Av. Paulista"), "geo:0,0?q=Av.%20Paulista"),
            Triple("youtube", mapOf("texto" to "samba"), "https://www.youtube.com/results?search_query=samba"),
            Triple("whatsapp", mapOf("numero" to "(11) 98765-4321", "texto" to "chego às 8"), "https://wa.me/5511987654321?text=chego%20%C3%A0s%208"),
            Triple("discar", mapOf("numero" to "(55) 3222-1234"), "tel:+555532221234"),
        )) {
            maos.fazer(ferramenta, args)
            assertEquals(endereco, aberta().dataString)
        }
        // A number without an area code is refused, and each tool words the refusal differently.
        assertEquals("número inválido", maos.fazer("discar", mapOf("numero" to "98765-4321")))
        assertEquals("número inválido: diga com o DDD", maos.fazer("whatsapp", mapOf("numero" to "98765-4321", "texto" to "oi")))
    }

    @Test fun lembrarEGuardarNasPreferencias() {
        val maos = MaosDoCelular(app, Jarvis.casa, Jarvis.lembrancas)
        try {
            assertEquals("guardado", maos.fazer("lembrar", mapOf("fato" to "gosto de café")))
            // The duplicate check ignores case, so "Gosto de café" matches the stored fact.
            assertEquals("já estava guardado", maos.fazer("lembrar", mapOf("fato" to "Gosto de café")))
            Jarvis.casa.cadastrar("sala", "192.168.0.50", "segredo")
            Jarvis.salvar(app)
            val p = Jarvis.prefs(app)
            // Jarvis.salvar writes the boards under "placas" and the memories under "lembrancas"
            // as JSON, and deJson reads them back.
            assertEquals(listOf(Placa("sala", "192.168.0.50", "segredo")), Casa().apply { deJson(p.getString("placas", "[]")!!) }.placas)
            assertEquals(listOf("gosto de café"), Lembrancas().apply { deJson(p.getString("lembrancas", "[]")) }.getFatos())
        } finally {
            // The Jarvis objects are shared with other tests, so they are emptied even when an
            // assertion fails.
            Jarvis.casa.placas.clear()
            Jarvis.lembrancas.deJson("[]")
        }
    }
}
