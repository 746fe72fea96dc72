// Part of the stand-ins in this folder (Claude, NodeMCU): how they answer a request with JSON.
package substitutos

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange

private val json = ObjectMapper()

internal fun responderJson(t: HttpExchange, codigo: Int, corpo: Any) {
    val bytes = json.writeValueAsBytes(corpo)
    t.responseHeaders.add("Content-Type", "application/json")
    t.sendResponseHeaders(codigo, bytes.size.toLong())
    t.responseBody.use { it.write(bytes) }
}
