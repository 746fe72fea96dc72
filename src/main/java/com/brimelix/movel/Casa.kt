package com.brimelix.movel

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A casa: as placas cadastradas e os comandos mandados a elas. Só age no que
 * está cadastrado aqui (por [cadastrar], [deJson] ou depois de [procurar]).
 *
 * [rede] é injetável; o padrão é [RedeDeVerdade].
 */
class Casa(private val rede: Rede = RedeDeVerdade) {

    val placas = mutableListOf<Placa>()

    fun paraJson(): String = JSONArray(placas.map {
        JSONObject().put("nome", it.nome).put("ip", it.ip).put("token", it.token)
    }).toString()

    fun deJson(texto: String) {
        placas.clear()
        // The list is already cleared, so invalid JSON leaves no boards; entries without a home IP
        // are skipped.
        val a = runCatching { JSONArray(texto) }.getOrNull() ?: return
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val ip = o.optString("ip").takeIf { ipDeCasa(it) } ?: continue
            placas.add(Placa(o.optString("nome", ip), ip, o.optString("token")))
        }
    }

    fun cadastrar(nome: String, ip: String, token: String): String {
        if (!ipDeCasa(ip)) return "Esse endereço não é da rede de casa."
        // Re-registering with the same IP or name (ignoring case) replaces the old entry instead
        // of duplicating it.
        val n = nome.trim()
        placas.removeAll { it.ip == ip || it.nome.equals(n, ignoreCase = true) }
        placas.add(Placa(n.ifEmpty { ip }, ip, token.trim()))
        return "Placa $n cadastrada."
    }

    /**
     * An exact name wins; otherwise the first substring match in either direction, in list order.
     */
    fun achar(nome: String): Placa? {
        val n = nome.trim()
        return placas.firstOrNull { it.nome.equals(n, ignoreCase = true) }
            ?: placas.firstOrNull { it.nome.contains(n, ignoreCase = true) || n.contains(it.nome, ignoreCase = true) }
    }

    /** Consulta o estado atual da placa em GET /jarvis. */
    @Throws(IOException::class, JSONException::class)
    fun info(p: Placa): InfoDaPlaca =
        lerInfo(rede.get("http://${p.ip}/jarvis", 2500))

    /**
     * Manda um comando para uma placa. Devolve "<canal> (<placa>): ligado"
     * (erro de placa, canal ou rede é devolvido como texto, não engolido).
     * Ação "ler": devolve o estado de tudo pelo nome, sem tocar em nada.
     */
    fun comandar(nomeDaPlaca: String, canal: String?, acao: String): String {
        val p = achar(nomeDaPlaca)
            ?: return "Não tenho placa chamada \"$nomeDaPlaca\". As que conheço: ${nomes()}."
        if (acao !in ACOES) return "Ação desconhecida: $acao. Só sei ${ACOES.joinToString()}."
        return try {
            val atual = info(p)
            // "ler" returns before channel lookup, so the channel argument is ignored.
            if (acao == "ler") return descrever(p.nome, atual)

            // The channel is matched by id first, then by name, and finally by the sole channel
            // when the board has one and no channel was given.
            val canalAlvo = atual.canais.firstOrNull { it.id.equals(canal.orEmpty(), ignoreCase = true) }
                ?: atual.canais.firstOrNull { it.nome.equals(canal.orEmpty(), ignoreCase = true) }
                ?: atual.canais.takeIf { atual.canais.size == 1 && canal.isNullOrBlank() }?.firstOrNull()
                ?: return "A placa ${p.nome} não tem o canal \"${canal.orEmpty()}\". Ela tem: ${atual.canais.joinToString { it.nome }}."

            val q = "token=${URLEncoder.encode(p.token, "UTF-8")}&canal=${URLEncoder.encode(canalAlvo.id, "UTF-8")}&acao=$acao"
            // The reported state comes from the command's own reply, not from the earlier read.
            val depois = lerInfo(rede.get("http://${p.ip}/comando?$q", 3000))
            val ref = depois.canais.firstOrNull { it.id == canalAlvo.id }
            val como = when (ref?.estado) { true -> "ligado"; false -> "desligado"; null -> "feito" }
            "${canalAlvo.nome} (${p.nome}): $como"
        } catch (e: Exception) {
            "Não consegui falar com a placa ${p.nome} (${p.ip}): ${e.message ?: "sem resposta"}."
        }
    }

    fun descrever(nome: String, info: InfoDaPlaca): String {
        val partes = info.canais.map {
            "${it.nome}: ${when (it.estado) { true -> "ligado"; false -> "desligado"; null -> "?" }}"
        } + info.sensores.map {
            // Whole values print without decimals: 21.0 gives "21", 21.37 gives "21.4".
            val v = it.valor?.let { x -> (if (x % 1.0 == 0.0) x.toLong().toString() else "%.1f".format(x)) + it.unidade } ?: "sem leitura"
            "${it.nome}: $v"
        }
        return "$nome — ${partes.joinToString("; ").ifEmpty { "nada anunciado" }}"
    }

    fun nomes(): String = placas.joinToString { it.nome }.ifEmpty { "nenhuma ainda" }

    // ---- Resumo da casa para a IA ----

    /** Texto curto da casa para a IA: canais e sensores de cada placa. */
    fun resumoParaAIA(): String {
        if (placas.isEmpty()) return "Nenhuma placa cadastrada."
        return placas.joinToString("\n") { p ->
            val info = runCatching { info(p) }.getOrNull()
            if (info == null) "- ${p.nome}: fora do ar agora"
            else "- ${p.nome}: canais [${info.canais.joinToString { it.nome }}]" +
                (if (info.sensores.isNotEmpty()) "; sensores [${info.sensores.joinToString { it.nome }}]" else "")
        }
    }

    // ---- Descoberta ----

    /**
     * Procura /jarvis em todo o /24 do [prefixo], em paralelo, esperando até
     * [esperaMs] por endereço. Devolve os IPs que responderam como placa do
     * Jarvis — e SÓ eles. Prefixo fora da rede de casa é recusado.
     */
    fun procurar(prefixo: String, esperaMs: Int = 700): List<Pair<String, InfoDaPlaca>> {
        if (!ipDeCasa("$prefixo.1")) return emptyList()
        val pool = Executors.newFixedThreadPool(32)
        try {
            val tarefas = (1..254).map { h ->
                val ip = "$prefixo.$h"
                pool.submit(Callable {
                    runCatching { ip to lerInfo(rede.get("http://$ip/jarvis", esperaMs)) }.getOrNull()
                })
            }
            // Each probe is awaited up to 10 seconds; timeouts, errors and non-board replies
            // become null and are dropped.
            return tarefas.mapNotNull { runCatching { it.get(10, TimeUnit.SECONDS) }.getOrNull() }
        } finally {
            // This interrupts probes still running once results are collected or an error escapes.
            pool.shutdownNow()
        }
    }

    companion object {
        val ACOES = listOf("ligar", "desligar", "alternar", "ler")

        // Rede de casa: 10.x, 192.168.x, 172.16-31.x (faixas privadas).
        private val IP_DE_CASA = Regex(
            "^(10|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d{1,3}\\.\\d{1,3}(\\.\\d{1,3})?$"
        )

        fun ipDeCasa(ip: String): Boolean =
            IP_DE_CASA.matches(ip) && ip.split(".").all { it.toIntOrNull()?.let { b -> b in 0..255 } == true } &&
                ip.split(".").size == 4

        /** Lê a resposta de /jarvis; recusa o que não se anuncia como placa do Jarvis. */
        @Throws(JSONException::class)
        fun lerInfo(json: String): InfoDaPlaca {
            val o = JSONObject(json)
            // A reply without "jarvis": 1 throws IllegalStateException, not JSONException, so
            // callers must catch more than the declared type.
            check(o.optInt("jarvis", 0) == 1) { "não é uma placa do Jarvis" }
            val cs = o.optJSONArray("canais") ?: JSONArray()
            val ss = o.optJSONArray("sensores") ?: JSONArray()
            val nome = o.optString("nome", "placa")
            val canais = (0 until cs.length()).map { i ->
                val c = cs.getJSONObject(i)
                Canal(
                    c.getString("id"),
                    c.optString("nome", c.getString("id")),
                    if (c.has("estado")) c.optBoolean("estado") else null
                )
            }
            val sensores = (0 until ss.length()).map { i ->
                val s = ss.getJSONObject(i)
                Sensor(
                    s.getString("id"),
                    s.optString("nome", s.getString("id")),
                    if (s.has("valor") && !s.isNull("valor")) s.optDouble("valor") else null,
                    s.optString("unidade", "")
                )
            }
            return InfoDaPlaca(nome, canais, sensores)
        }
    }
}
