// Stand-in for the Claude Messages API (POST /v1/messages), which can't be reached here: a small
// HTTP server on 127.0.0.1 that computes its answer from the request. When the last user message
// is text whose last line is a tool's name followed by a JSON object, it asks for that tool; when
// it holds tool results, it says them; otherwise it repeats the request.
// Run: mvn -q compile exec:java -Dexec.mainClass=substitutos.ClaudeKt -Dexec.args=PORTA
package substitutos

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object Claude {
    private val json = ObjectMapper()

    /** Sobe o servidor em 127.0.0.1 ([porta] 0: uma livre); o endereço é http://127.0.0.1:<address.port>. */
    fun iniciar(porta: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0).apply {
        var usos = 0
        createContext("/v1/messages") { t ->
            val (codigo, corpo) = if (t.requestMethod != "POST") 405 to mapOf("type" to "error")
            else runCatching { 200 to responder(json.readTree(t.requestBody), "toolu_${++usos}") }
                .getOrElse { 400 to mapOf("type" to "error", "error" to mapOf("type" to "invalid_request_error", "message" to "${it.message}")) }
            responderJson(t, codigo, corpo)
        }
        start()
    }

    private fun responder(pedido: JsonNode, id: String): Map<String, Any?> {
        val conteudo = pedido["messages"].last { it["role"].asText() == "user" }["content"]
        val blocos = if (conteudo.isTextual) listOf(mapOf("type" to "text", "text" to conteudo.asText()))
        else conteudo.map { json.convertValue(it, Map::class.java) }
        val resultados = blocos.filter { it["type"] == "tool_result" }
        if (resultados.isNotEmpty()) {
            return mensagem(pedido, "end_turn", texto("Resultado: " + resultados.joinToString("; ") { dizer(it["content"]) }))
        }
        val linha = blocos.mapNotNull { it["text"] as? String }.joinToString("\n").trim().lines().last().trim()
        val nome = linha.substringBefore(' ')
        val entrada = runCatching { json.readTree(linha.substringAfter(' ', "")) }.getOrNull()
        if (pedido["tools"]?.any { it["name"].asText() == nome } == true && entrada?.isObject == true) {
            return mensagem(pedido, "tool_use", mapOf("type" to "tool_use", "id" to id, "name" to nome, "input" to entrada))
        }
        return mensagem(pedido, "end_turn", texto("Você pediu: $linha"))
    }

    private fun dizer(conteudo: Any?): String = when (conteudo) {
        is List<*> -> conteudo.joinToString(" ") { (it as? Map<*, *>)?.get("text")?.toString() ?: "" }
        else -> conteudo?.toString() ?: ""
    }

    private fun texto(t: String) = mapOf("type" to "text", "text" to t)

    private fun mensagem(pedido: JsonNode, motivo: String, bloco: Map<String, Any?>) = mapOf(
        "id" to "msg_${System.nanoTime()}", "type" to "message", "role" to "assistant",
        "model" to pedido["model"]?.asText(), "content" to listOf(bloco), "stop_reason" to motivo,
        "stop_sequence" to null, "container" to null, "context_management" to null,
        "usage" to mapOf("input_tokens" to pedido.toString().length / 4, "output_tokens" to bloco.toString().length / 4),
    )
}

fun main(args: Array<String>) {
    val s = Claude.iniciar(args.firstOrNull()?.toInt() ?: 8080)
    println("Claude de mentira em http://127.0.0.1:${s.address.port}")
}
