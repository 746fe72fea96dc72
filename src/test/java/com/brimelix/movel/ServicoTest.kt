/*
 * Tests the JarvisServico lifecycle and the Inicio receiver. LIGAR runs in the foreground, stores
 * "ligado", and downloads and unpacks the model served by servirModelo before waiting for the
 * name. An unreachable model address ends in an error state, and DESLIGAR clears the flag and
 * stops the service. Inicio restarts the service only on boot and only when it was left on.
 */
package com.brimelix.movel

import android.content.Intent
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ServicoTest {
    private val app = RuntimeEnvironment.getApplication()
    private var servico: ServiceController<JarvisServico>? = null

    private fun mandar(acao: String) = (servico ?: Robolectric.buildService(JarvisServico::class.java).create().also { servico = it })
        .withIntent(Intent(app, JarvisServico::class.java).setAction(acao)).startCommand(0, 1).get()

    @After fun parar() { servico?.destroy() }

    @Test fun ligarBaixaOOuvidoEEsperaONome() {
        val modelo = servirModelo(app)
        try {
            val s = mandar(JarvisServico.LIGAR)
            assertNotNull(shadowOf(s).lastForegroundNotification)
            assertTrue(Jarvis.prefs(app).getBoolean("ligado", false))
            esperarAte { Jarvis.estado == "esperando o nome (jarbas)" }
            // The zip's top folder "modelo/" ends up as filesDir/modelo-pt, so the archive's top
            // folder name is replaced.
            assertTrue(File(app.filesDir, "modelo-pt/am/final.mdl").exists())
        } finally { modelo.stop(0) }
    }

    @Test fun semOModeloServidoDizQueNaoBaixou() {
        // The socket is opened and closed just to get a free port, so the model download hits a
        // port with nothing listening.
        val porta = ServerSocket(0).use { it.localPort }
        Jarvis.prefs(app).edit().putString("enderecoDoModelo", "http://127.0.0.1:$porta/modelo.zip").commit()
        mandar(JarvisServico.LIGAR)
        esperarAte { Jarvis.estado.startsWith("não consegui baixar o ouvido") }
    }

    @Test fun desligar() {
        val s = mandar(JarvisServico.DESLIGAR)
        assertFalse(Jarvis.prefs(app).getBoolean("ligado", true))
        assertEquals("desligado", Jarvis.estado)
        // The service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun inicioSoReligaOQueFicouLigado() {
        // With "ligado" unset, which reads as false, boot starts nothing.
        Inicio().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        Jarvis.prefs(app).edit().putBoolean("ligado", true).commit()
        // Even with "ligado" true, a non-boot broadcast is ignored.
        Inicio().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        Inicio().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(JarvisServico.LIGAR, shadowOf(app).nextStartedService.action)
    }
}
