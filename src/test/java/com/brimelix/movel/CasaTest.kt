package com.brimelix.movel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import substitutos.NodeMCU

/** As placas da casa pelas ferramentas casa e casa_listar, contra a placa substituta em 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CasaTest {
    /**
     * The expected texts below show this board reporting channels Luz and Ventilador and a sensor
     * Temperatura at 21.5°C. Its token is the one registered for "sala" below.
     */
    private val placa = NodeMCU.iniciar(listOf("segredo", "sala", "c:luz:Luz", "c:ventilador:Ventilador", "s:temp:Temperatura:21.5:°C"))

    /** Só 192.168.0.50 tem rota, e vai para a placa substituta; nenhum outro endereço sai daqui. */
    private val rede = object : Rede {
        override fun get(endereco: String, esperaMs: Int): String {
            // check throws IllegalStateException for any other address. A scan therefore fails
            // fast on every other host instead of reaching the network.
            check(endereco.startsWith("http://192.168.0.50/")) { "sem rota para $endereco" }
            return RedeDeVerdade.get(endereco.replace("192.168.0.50", "127.0.0.1:${placa.address.port}"), esperaMs)
        }
    }
    private val casa = Casa(rede).apply { cadastrar("sala", "192.168.0.50", "segredo") }
    private val maos = MaosDoCelular(RuntimeEnvironment.getApplication(), casa, Lembrancas())
    private fun casa(vararg args: Pair<String, String>) = maos.fazer("casa", mapOf(*args))

    @After fun parar() = placa.stop(0)

    @Test fun listarLigarAlternarELer() {
        assertEquals("- sala: canais [Luz, Ventilador]; sensores [Temperatura]", maos.fazer("casa_listar", emptyMap()))
        // Board and channel names are matched ignoring case: "Sala" and "Ventilador" on the next
        // line reach the same board as "sala" and "luz".
        assertEquals("Luz (sala): ligado", casa("placa" to "sala", "canal" to "luz", "acao" to "ligar"))
        assertEquals("Ventilador (sala): ligado", casa("placa" to "Sala", "canal" to "Ventilador", "acao" to "alternar"))
        assertEquals("Luz (sala): desligado", casa("placa" to "sala", "canal" to "luz", "acao" to "desligar"))
        assertEquals("sala — Luz: desligado; Ventilador: ligado; Temperatura: 21.5°C", casa("placa" to "sala", "acao" to "ler"))
    }

    @Test fun errosViramFrase() {
        assertEquals("Não tenho placa chamada \"quarto\". As que conheço: sala.", casa("placa" to "quarto", "acao" to "ligar"))
        assertEquals("A placa sala não tem o canal \"tv\". Ela tem: Luz, Ventilador.", casa("placa" to "sala", "canal" to "tv", "acao" to "ligar"))
        // Registering the existing name again with another token changes what is sent, which is
        // why the next command gets 403.
        casa.cadastrar("sala", "192.168.0.50", "errado")
        assertEquals("Não consegui falar com a placa sala (192.168.0.50): a placa respondeu 403.", casa("placa" to "sala", "canal" to "luz", "acao" to "ligar"))
        // Once the server is stopped, only the start of the message is fixed; the cause after it
        // varies, hence startsWith.
        placa.stop(0)
        assertTrue(casa("placa" to "sala", "acao" to "ler").startsWith("Não consegui falar com a placa sala (192.168.0.50): "))
        // Listing does not fail on an unreachable board; it marks that board as offline.
        assertEquals("- sala: fora do ar agora", maos.fazer("casa_listar", emptyMap()))
    }

    @Test fun procurarAchaSoAPlaca() {
        val achadas = casa.procurar("192.168.0")
        // Only .50 has a route, so the scan of 192.168.0.* finds exactly one board and takes its
        // name from the board's own info.
        assertEquals(listOf("192.168.0.50"), achadas.map { it.first })
        assertEquals("sala", achadas.single().second.nome)
        // For 8.8.8 the Rede throws on every address, and procurar returns an empty list rather
        // than propagating the error.
        assertEquals(emptyList<Any>(), casa.procurar("8.8.8"))
    }

    @Test fun regrasDaCasa() {
        // lerInfo throws IllegalStateException for this reply, which has a name and an empty
        // channel list.
        assertThrows(IllegalStateException::class.java) { Casa.lerInfo("""{"nome": "impostora", "canais": []}""") }
        // The accepted cases are 10.x, 172.16–172.31 and 192.168.x. The rejected cases cover
        // public addresses, 172.32, 192.169, three parts and an octet of 256.
        assertTrue(listOf("10.0.0.5", "172.16.1.2", "172.31.255.1", "192.168.1.10").all { Casa.ipDeCasa(it) })
        assertFalse(listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "10.0.0", "10.0.0.256").any { Casa.ipDeCasa(it) })
        // achar prefers an exact name: "sala" finds "sala" and not "sala de estar", while "estar"
        // reaches "sala de estar" by partial match.
        casa.cadastrar("sala de estar", "192.168.0.51", "")
        casa.cadastrar("sala", "192.168.0.50", "")
        assertEquals("192.168.0.50", casa.achar("sala")?.ip)
        assertEquals("192.168.0.51", casa.achar("estar")?.ip)
    }
}
