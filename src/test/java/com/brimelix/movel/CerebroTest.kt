/*
 * Tests Cerebro against a local HttpServer that answers each request with the next (status, body)
 * pair from roteiro and records each request body as JSON in pedidos. resposta wraps a content
 * block in a Messages-API-shaped reply. texto ends the turn with text, and uso asks for a tool
 * named nome. The Maos object throws only for the tool "falha" and answers "feito" for any other.
 */
package com.brimelix.movel

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** As regras do Cerebro, com respostas roteirizadas por um servidor do próprio teste. */
class CerebroTest {
    private val roteiro = ArrayDeque<Pair<Int, String>>()
    private val pedidos = mutableListOf<JsonNode>()
    /**
     * Port 0 lets the system pick a free port, which the Cerebro reads back through enderecoDaApi.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { t ->
            pedidos.add(ObjectMapper().readTree(t.requestBody))
            // A request beyond the script finds the queue empty; removeFirst then throws
            // NoSuchElementException inside the handler.
            val (codigo, corpo) = roteiro.removeFirst()
            t.sendResponseHeaders(codigo, corpo.toByteArray().size.toLong())
            t.responseBody.use { it.write(corpo.toByteArray()) }
        }
        start()
    }
    private val maos = object : Maos {
        // error() throws IllegalStateException("quebrou"), and that message is what the test
        // expects inside the tool result.
        override fun fazer(nome: String, args: Map<String, Any>) = if (nome == "falha") error("quebrou") else "feito"
    }
    private val cerebro = Cerebro("teste", maos, enderecoDaApi = "http://127.0.0.1:${servidor.address.port}")

    private fun resposta(motivo: String, bloco: String) = 200 to """{"id":"m","type":"message","role":"assistant","model":"x",
        "content":[$bloco],"stop_reason":"$motivo","stop_sequence":null,"usage":{"input_tokens":1,"output_tokens":1}}"""
    private fun texto(t: String) = resposta("end_turn", """{"type":"text","text":"$t"}""")
    private fun uso(nome: String) = resposta("tool_use", """{"type":"tool_use","id":"t1","name":"$nome","input":{}}""")

    @After fun parar() = servidor.stop(0)

    @Test fun recusaEFalhaDeixamOHistoricoComoEstava() {
        roteiro += listOf(texto("Oi, chefe."), resposta("refusal", """{"type":"text","text":"não"}"""),
            400 to """{"type":"error","error":{"type":"invalid_request_error","message":"ruim"}}""")
        // A normal turn adds two history entries, the user's message and the assistant's reply.
        assertEquals("Oi, chefe.", cerebro.pedir("oi", "ctx"))
        assertEquals(2, cerebro.tamanhoDoHistorico())
        // A refusal returns a fixed sentence, and the history keeps its 2 entries.
        assertEquals("Desculpe, chefe, isso eu não posso fazer.", cerebro.pedir("faz algo feio", "ctx"))
        assertEquals(2, cerebro.tamanhoDoHistorico())
        // An HTTP 400 surfaces as an exception, again without touching the history.
        assertThrows(Exception::class.java) { cerebro.pedir("de novo", "ctx") }
        assertEquals(2, cerebro.tamanhoDoHistorico())
    }

    @Test fun oitoRodadasParamEPassandoDaJanelaRecomeca() {
        repeat(3) {
            // Every scripted reply asks for a tool, so each pedir uses all RODADAS rounds and then
            // gives up with the fixed sentence.
            repeat(Cerebro.RODADAS) { roteiro += uso("lembrar") }
            assertEquals("Fiz o que deu, chefe, mas parei para não ficar rodando.", cerebro.pedir("de novo", "ctx"))
        }
        assertEquals(24, pedidos.size)
        // 24 requests over 3 calls means 8 rounds each. Each call leaves 1 user message plus 8
        // pairs of assistant reply and tool result, which is 17 entries; 3 × 17 = 51.
        assertEquals(51, cerebro.tamanhoDoHistorico())
        roteiro += texto("Pronto.")
        cerebro.pedir("oi", "ctx")
        // Past that size the next request starts the history over, so a plain turn leaves only its
        // own 2 entries.
        assertEquals(2, cerebro.tamanhoDoHistorico())
    }

    @Test fun ferramentaQueFalhaViraErro() {
        roteiro += listOf(uso("falha"), texto("Deu erro."))
        assertEquals("Deu erro.", cerebro.pedir("faz", "ctx"))
        // The second request ends with the message carrying the failed tool's result.
        val resultado = pedidos[1]["messages"].last()["content"][0]
        assertEquals("tool_result", resultado["type"].asText())
        assertEquals(true, resultado["is_error"].asBoolean())
        assertEquals("erro: quebrou", resultado["content"].asText())
    }
}
