package com.brimelix.movel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * O Jarvis funciona como SERVIÇO em primeiro plano, por isso continua rodando com a tela apagada.
 * Ele carrega o ouvido e a voz e fica numa repetição calma:
 *
 *   esperar o nome  →  entender  →  trabalhar  →  falar  →  (janela de respiro)  →  entender…
 *
 * Depois que ele FALA alguma coisa, escuta mais um pouco SEM o nome, na mesma conversa. Se ninguém
 * falar nada nessa janela, ele volta a esperar o nome.
 *
 * Quem deixa o serviço rodar em primeiro plano é um aviso permanente na barra do telefone. Ele fica
 * ali dizendo "estou ouvindo", como deve ser.
 */
class JarvisServico : Service() {

    private lateinit var ouvido: Ouvido
    private lateinit var voz: Voz
    private val principal = Handler(Looper.getMainLooper())
    private var cerebro: Cerebro? = null
    private var chaveDoCerebro = ""

    /** O Jarvis está ocupado (entendendo, trabalhando, falando)? Aí não aceita outra ordem. */
    @Volatile private var ocupado = false
    private var pronto = false // modelo baixado
    @Volatile private var preparando = false // o download já está rodando

    override fun onCreate() {
        super.onCreate()
        Jarvis.carregar(this)
        ouvido = Ouvido(this)
        voz = Voz(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            DESLIGAR -> { desligar(); return START_NOT_STICKY }
        }

        // This runs on every start except DESLIGAR, so each startForegroundService from mandar is
        // answered with startForeground.
        primeiroPlano()
        Jarvis.prefs(this).edit().putBoolean("ligado", true).apply()

        // After a sticky restart the intent is null, so the action is null and preparar ends in
        // esperar.
        if (!pronto) {
            preparar(intent?.action) // baixa o modelo da fala; depois continua de onde ficou
        } else {
            when (intent?.action) {
                CALIBRAR -> calibrar()
                // ocupado is cleared only in esperar, so this is accepted only while waiting for
                // the name. Stopping the ear first ends the wake-word listening.
                FALAR_AGORA -> if (!ocupado) {
                    ouvido.parar()
                    voz.bipar()
                    ouvirPedido()
                }
            }
        }
        // Se o serviço morrer (o sistema aperta a memória), ele ressuscita sozinho.
        return START_STICKY
    }

    private fun primeiroPlano() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Jarvis ouvindo", NotificationManager.IMPORTANCE_LOW)
        )
        val toque = PendingIntent.getActivity(
            this, 0, Intent(this, Tela::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val aviso = Notification.Builder(this, CANAL)
            .setContentTitle("Jarvis")
            .setContentText("Esperando o nome")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(toque)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the microphone type is passed, declaring that this foreground service
            // captures audio.
            startForeground(1, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(1, aviso)
        }
    }

    private fun preparar(depois: String?) {
        if (preparando) return
        preparando = true
        Jarvis.avisar("preparando o ouvido")
        thread {
            try {
                ouvido.prepararModelo { Jarvis.avisar(it) }
                // State is changed only on the main thread. If the download throws, this post
                // never runs, pronto stays false and the next start tries preparar again.
                principal.post {
                    pronto = true
                    when (depois) {
                        CALIBRAR -> calibrar()
                        FALAR_AGORA -> { voz.bipar(); ouvirPedido() }
                        else -> esperar()
                    }
                }
            } catch (e: Exception) {
                preparando = false
                Jarvis.avisar("não consegui baixar o ouvido: ${e.message}. Confira a internet e ligue de novo.")
            }
        }
    }

    // -------- A repetição do Jarvis --------

    /**
     * Fica quieto, escutando de orelha de segundo plano, até alguém chamar pelo nome. Se o pedido já
     * veio junto com o nome (três palavras ou mais), vai direto pro cérebro; senão, escuta o pedido.
     */
    internal fun esperar() {
        ocupado = false
        Jarvis.avisar("esperando o nome (${ouvido.gatilhos().joinToString(" / ")})")
        ouvido.esperarONome { ja ->
            voz.bipar() // um "estou ouvindo" curtinho, pra saber que ele acordou
            // Three or more non-blank words mean the request came with the name. For example,
            // "jarvis acende a luz" has 4 words and goes to pensar, while "jarvis" alone asks for
            // the request.
            if (ja.split(" ").count { it.isNotBlank() } >= 3) pensar(ja) else ouvirPedido()
        }
    }

    /**
     * Escuta o pedido. Numa conversa (logo depois de uma resposta) não precisa do nome. Se não ouvir
     * nada, volta a esperar o nome.
     */
    private fun ouvirPedido(conversa: Boolean = false) {
        ocupado = true
        Jarvis.avisar(if (conversa) "pode falar, chefe (sem o nome)" else "ouvindo o pedido")
        ouvido.ouvirOPedido { s ->
            if (!s.isNullOrBlank()) pensar(s) else esperar()
        }
    }

    /**
     * Entrega o que a pessoa falou pro cérebro e conversa mais: depois da resposta ele volta a ouvir
     * um pouco, já sem precisar do nome. Assim uma conversa inteira anda sem ficar chamando.
     *
     * Mas se a pessoa mandou PARAR ("para", "cala a boca", "silêncio", "cancela"), ele se cala em vez
     * de mandar a fala pro cérebro.
     */
    private fun pensar(pedido: String) {
        ocupado = true
        Jarvis.anotar("Você", pedido)

        // The match is anchored at the start and ends at a word boundary, so "para a música" stops
        // while "parar" and "não para" do not.
        val ordemDeParar = Regex("^(para|pare|cala a boca|silêncio|cancela)\\b")
        if (ordemDeParar.containsMatchIn(pedido.lowercase())) {
            voz.calar()
            // A stop still goes through responder, so afterwards it listens in conversation mode
            // without the name.
            responder("Certo, chefe.")
            return
        }

        val chave = Jarvis.chave(this)
        if (chave.isBlank()) {
            responder("Chefe, falta pôr a chave do Claude nos ajustes.")
            return
        }

        // The brain is rebuilt only when the key changes. Model and effort are refreshed on every
        // request.
        if (cerebro == null || chaveDoCerebro != chave) {
            cerebro = Cerebro(chave, MaosDoCelular(this, Jarvis.casa, Jarvis.lembrancas),
                enderecoDaApi = Jarvis.prefs(this).getString("enderecoDaApi", null))
            chaveDoCerebro = chave
        }
        val c = cerebro!!
        c.modelo = Jarvis.modelo(this)
        c.esforco = Jarvis.esforco(this)

        Jarvis.avisar("pensando")
        thread {
            // A failure becomes spoken text, with the message cut to 80 characters, so the loop
            // always reaches responder.
            val fala = try {
                c.pedir(pedido, contexto())
            } catch (e: Exception) {
                "Não consegui falar com o cérebro agora, chefe. ${e.message?.take(80) ?: ""}"
            }
            // The save runs on the worker thread after every request, including failed ones.
            Jarvis.salvar(this)
            principal.post { responder(fala) }
        }
    }

    private fun responder(fala: String) {
        Jarvis.anotar("Jarvis", fala)
        Jarvis.avisar("falando")
        voz.falar(fala) {
            // Depois de falar, ele fica um tempinho ouvindo pra conversa continuar sem o nome.
            principal.post { ouvirPedido(conversa = true) }
        }
    }

    /** A hora, a bateria, as placas da casa e o que ele já sabe. Vai junto com todo pedido. */
    internal fun contexto(): String {
        val hora = SimpleDateFormat("EEEE, dd/MM/yyyy HH:mm", Locale("pt", "BR"))
            .format(Date())
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        val bateria = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val casa = if (Jarvis.casa.placas.isEmpty()) "nenhuma" else Jarvis.casa.nomes()
        // Blank parts, such as empty memories, are dropped before joining with "; ".
        return listOf("Agora: $hora", "bateria $bateria%", "placas da casa: $casa", Jarvis.lembrancas.paraOContexto())
            .filter { it.isNotBlank() }.joinToString("; ")
    }

    // -------- Calibragem: ele escuta VOCÊ dizendo o nome dele --------

    private fun calibrar() {
        ocupado = true
        ouvido.parar()
        val ouvidos = mutableListOf<String>()
        fun rodada(i: Int) {
            // Rounds 1 to 3 each record one answer, and blank ones are shown as "(nada)". If
            // nothing is learned, the current triggers are kept.
            if (i > 3) {
                val padroes = Ouvido.aprenderGatilho(ouvidos)
                if (padroes.isNotEmpty()) ouvido.guardarGatilhos(padroes)
                Jarvis.anotar(
                    "Calibração",
                    "ouvi ${ouvidos.joinToString(" | ") { it.ifBlank { "(nada)" } }} " +
                        "→ gatilho: ${ouvido.gatilhos().joinToString(" / ")}",
                )
                voz.falar("Pronto, chefe. Agora eu atendo pelo nome.") { principal.post { esperar() } }
                return
            }
            Jarvis.avisar("calibrando: diga Jarvis ($i de 3)")
            voz.falar(if (i == 1) "Diga o meu nome, depois do bipe." else "De novo.") {
                principal.post {
                    voz.bipar()
                    ouvido.ouvirLivre(3) { s ->
                        ouvidos.add(s)
                        // Each round starts from a posted callback, so the rounds chain on the
                        // main thread instead of nesting.
                        principal.post { rodada(i + 1) }
                    }
                }
            }
        }
        rodada(1)
    }

    private fun desligar() {
        Jarvis.prefs(this).edit().putBoolean("ligado", false).apply()
        ouvido.parar()
        voz.calar()
        Jarvis.avisar("desligado")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        ouvido.parar()
        voz.desligar()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val LIGAR = "ligar"
        const val DESLIGAR = "desligar"
        const val CALIBRAR = "calibrar"
        const val FALAR_AGORA = "falar"
        private const val CANAL = "jarvis"

        /** Acorda (ou manda alguma coisa) o serviço. No desligar, não precisa do aviso permanente. */
        fun mandar(ctx: Context, acao: String) {
            val intent = Intent(ctx, JarvisServico::class.java).setAction(acao)
            // DESLIGAR uses startService because a start through startForegroundService obliges
            // the service to call startForeground soon, and the DESLIGAR branch returns before
            // primeiroPlano.
            if (acao == DESLIGAR) ctx.startService(intent) else ctx.startForegroundService(intent)
        }
    }

}
