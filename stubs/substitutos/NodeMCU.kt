// Stand-in for a NodeMCU board of the home, which can't be had here: a small HTTP server that
// answers GET /jarvis with what the board announces and GET /comando?token=&canal=&acao= (ligar,
// desligar, alternar), refusing a wrong token with 403. Name, channels and sensors come from the
// command line: ENDEREÇO PORTA TOKEN NOME [c:id:Nome ...] [s:id:Nome:valor:unidade ...]
// Run: mvn -q compile exec:java -Dexec.mainClass=substitutos.NodeMCUKt -Dexec.args="127.0.0.1 8081 segredo sala c:luz:Luz s:temp:Temperatura:21.5:°C"
package substitutos

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object NodeMCU {
    /** Sobe uma placa: [args] como na linha de comando, depois do endereço e da porta ([porta] 0: uma livre). */
    fun iniciar(args: List<String>, endereco: String = "127.0.0.1", porta: Int = 0): HttpServer {
        val (token, nome) = args
        val canais = args.drop(2).filter { it.startsWith("c:") }.map { it.split(":", limit = 3) }
            .associate { (_, id, n) -> id to mutableMapOf<String, Any?>("id" to id, "nome" to n, "estado" to false) }
        val sensores = args.drop(2).filter { it.startsWith("s:") }.map { it.split(":", limit = 5) }
            .map { (_, id, n, v, u) -> mapOf("id" to id, "nome" to n, "valor" to v.toDoubleOrNull(), "unidade" to u) }
        fun estado() = mapOf("jarvis" to 1, "nome" to nome, "canais" to canais.values, "sensores" to sensores)
        return HttpServer.create(InetSocketAddress(endereco, porta), 0).apply {
            createContext("/jarvis") { t -> responderJson(t, 200, estado()) }
            createContext("/comando") { t ->
                val q = (t.requestURI.rawQuery ?: "").split("&").map { it.split("=", limit = 2) }
                    .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
                val canal = canais[q["canal"]]
                when {
                    q["token"] != token -> responderJson(t, 403, mapOf("erro" to "token errado"))
                    canal == null -> responderJson(t, 404, mapOf("erro" to "canal desconhecido"))
                    else -> when (q["acao"]) {
                        "ligar" -> true
                        "desligar" -> false
                        "alternar" -> canal["estado"] != true
                        else -> null
                    }?.let { canal["estado"] = it; responderJson(t, 200, estado()) }
                        ?: responderJson(t, 400, mapOf("erro" to "ação desconhecida"))
                }
            }
            start()
        }
    }
}

fun main(args: Array<String>) {
    val s = NodeMCU.iniciar(args.drop(2), args[0], args[1].toInt())
    println("placa de mentira em http://${args[0]}:${s.address.port}")
}
