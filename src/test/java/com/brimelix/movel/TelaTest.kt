/*
 * Drives Tela through its real views. Robolectric's setup() runs create, start and resume, so
 * Jarvis.aoMudar points at this screen. The helpers walk the view tree to find buttons by text and
 * fields by hint prefix, and to join every plain TextView. @After empties the shared boards and
 * memories and saves them, so the stored prefs start empty too.
 */
package com.brimelix.movel

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs onResume, so aoMudar points at this activity.
     */
    private val tela = Robolectric.buildActivity(Tela::class.java).setup().get()

    /**
     * A depth-first walk that returns the view itself followed by every descendant.
     */
    private fun todas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { todas(g.getChildAt(it)) } } ?: emptyList())
    private fun botao(t: String) = todas(tela.window.decorView).filterIsInstance<Button>().first { it.text == t }
    private fun campo(dica: String) = todas(tela.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith(dica) }
    /**
     * Button and EditText both extend TextView, so they are excluded to keep only the display
     * texts.
     */
    private fun textos() = todas(tela.window.decorView).filter { it is TextView && it !is Button && it !is EditText }.joinToString("\n") { (it as TextView).text }

    @After fun limpar() { Jarvis.casa.placas.clear(); Jarvis.lembrancas.deJson("[]"); Jarvis.salvar(app) }

    @Test fun botoesMandamNoServico() {
        for ((t, acao) in listOf("Ligar" to "ligar", "Desligar" to "desligar", "Falar" to "falar", "Calibrar" to "calibrar")) {
            botao(t).performClick()
            // Each click must start JarvisServico with the action string paired with its label.
            val i = shadowOf(app).nextStartedService
            assertEquals(acao, i.action)
            assertEquals(JarvisServico::class.java.name, i.component!!.className)
        }
    }

    @Test fun mostraOEstadoEAConversaPeloAoMudar() {
        Jarvis.anotar("Você", "oi, jarbas")
        Jarvis.lembrancas.guardar("gosto de café")
        Jarvis.casa.cadastrar("varanda", "10.0.0.7", "")
        // avisar comes last, and idling the main looper lets the refresh reach the screen,
        // including the changes made before it.
        Jarvis.avisar("pensando")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // "\nvaranda\n" checks that the board is on its own line between other texts.
        for (t in listOf("Estado: pensando", "Você: oi, jarbas", "\nvaranda\n", "\ngosto de café")) assertTrue(t, textos().contains(t))
    }

    @Test fun ajustesVaoParaAsPreferencias() {
        campo("chave").setText("sk-teste")
        campo("modelo").setText("claude-x")
        campo("esforço").setText("high")
        botao("Salvar ajustes").performClick()
        assertEquals("sk-teste", Jarvis.chave(app))
        assertEquals("claude-x", Jarvis.modelo(app))
        assertEquals("high", Jarvis.esforco(app))
    }

    @Test fun cadastrarEProcurarPlacas() {
        campo("nome").setText("sala")
        campo("IP").setText("192.168.0.50")
        campo("token").setText("abc")
        botao("Cadastrar").performClick()
        // Cadastrar shows the confirmation and saves the board to prefs in the same click.
        assertTrue(textos().contains("Placa sala cadastrada."))
        assertTrue(Jarvis.prefs(app).getString("placas", "")!!.contains("192.168.0.50"))

        // A public address is refused, and a scan of 8.8.8.* finds nothing, so only "sala" stays
        // registered.
        campo("IP").setText("8.8.8.8")
        botao("Cadastrar").performClick()
        assertTrue(textos().contains("Esse endereço não é da rede de casa."))
        botao("Procurar").performClick()
        // The search finishes on a worker thread, so the test waits for the notice.
        esperarAte { textos().contains("Nenhuma placa achada em 8.8.8.*") }
        assertEquals(listOf("sala"), Jarvis.casa.placas.map { it.nome })
    }
}
