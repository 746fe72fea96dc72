/*
 * Builds the single screen in code as one vertical column inside a ScrollView, with the status,
 * conversation, board, notice and memory texts, plus buttons and fields. The buttons send actions
 * to JarvisServico, and the fields write settings to Jarvis.prefs or register boards in
 * Jarvis.casa. Shared state lives in the Jarvis object, and mostrar copies it into the four texts.
 * onResume installs mostrar as Jarvis.aoMudar and onPause clears it, so outside pushes reach the
 * screen only while it is in front. The board search runs on a worker thread and returns to the UI
 * thread before it touches Casa or any view.
 */
package com.brimelix.movel

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * A tela: o estado, a conversa, as placas e as lembranças; os botões mandam no serviço.
 * Os ajustes (chave, modelo, esforço) e o cadastro das placas também ficam aqui.
 */
class Tela : Activity() {

    /**
     * These are lateinit and are assigned only inside onCreate. mostrar reads estado, conversa,
     * placas and lembrancas, so calling it before onCreate has assigned them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var estado: TextView
    private lateinit var conversa: TextView
    private lateinit var placas: TextView
    private lateinit var lembrancas: TextView
    private lateinit var aviso: TextView

    override fun onCreate(salvo: Bundle?) {
        super.onCreate(salvo)
        Jarvis.carregar(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions takeIf yields null and listOfNotNull drops it, so only RECORD_AUDIO is checked.
        // Only permissions still missing are requested, with request code 1, and nothing here
        // reads the user's answer.
        val faltam = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (faltam.isNotEmpty()) requestPermissions(faltam.toTypedArray(), 1)

        val coluna = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Each helper creates its view and adds it to the column at once, so the call order below
        // is the top-to-bottom order on screen.
        fun texto(t: String = "") = TextView(this).apply { text = t }.also { coluna.addView(it) }
        fun campo(dica: String, valor: String = "") =
            EditText(this).apply { hint = dica; isSingleLine = true; setText(valor) }.also { coluna.addView(it) }
        fun botao(t: String, acao: () -> Unit) =
            Button(this).apply { text = t; setOnClickListener { acao() } }.also { coluna.addView(it) }

        estado = texto()
        // Each label is paired with an action constant, and every button forwards only that
        // constant through JarvisServico.mandar.
        listOf(
            "Ligar" to JarvisServico.LIGAR, "Desligar" to JarvisServico.DESLIGAR,
            "Falar" to JarvisServico.FALAR_AGORA, "Calibrar" to JarvisServico.CALIBRAR,
        ).forEach { (t, acao) -> botao(t) { JarvisServico.mandar(this, acao) } }
        texto("\nConversa")
        conversa = texto()

        texto("\nAjustes")
        // The fields open filled with the values currently stored, so saving without edits writes
        // them back unchanged.
        val chave = campo("chave do Claude", Jarvis.chave(this))
        val modelo = campo("modelo", Jarvis.modelo(this))
        val esforco = campo("esforço (low, medium, high)", Jarvis.esforco(this))
        // Each value is trimmed before it is stored. apply() writes asynchronously. aviso is
        // assigned further down, before onCreate returns, so it is already set when any click can
        // run this lambda.
        botao("Salvar ajustes") {
            Jarvis.prefs(this).edit()
                .putString("chave", chave.text.toString().trim())
                .putString("modelo", modelo.text.toString().trim())
                .putString("esforco", esforco.text.toString().trim())
                .apply()
            aviso.text = "Ajustes salvos."
        }

        texto("\nPlacas da casa")
        placas = texto()
        val nome = campo("nome da placa")
        val ip = campo("IP (ex.: 192.168.0.50)")
        val token = campo("token")
        botao("Cadastrar") {
            // cadastrar returns the sentence shown as the notice, for example "Placa sala
            // cadastrada." or a rejection for a non-home address. Only the IP is trimmed; the name
            // and token go in as typed. Jarvis.salvar runs even when the board was rejected.
            aviso.text = Jarvis.casa.cadastrar(nome.text.toString(), ip.text.toString().trim(), token.text.toString())
            Jarvis.salvar(this)
            mostrar()
        }
        // Procurar reuses the IP field to choose the subnet and the token field as the token for
        // every board it finds.
        botao("Procurar") { procurar(ip.text.toString(), token.text.toString()) }
        // aviso is created after the buttons, so notices appear below Procurar.
        aviso = texto()

        texto("\nLembranças")
        lembrancas = texto()
        setContentView(ScrollView(this).apply { addView(coluna) })
        mostrar()
    }

    /** Procura placas na rede do IP digitado (os três primeiros números) e cadastra as que achar. */
    private fun procurar(ip: String, token: String) {
        val prefixo = ip.trim().split(".").take(3).joinToString(".")
        aviso.text = "Procurando placas em $prefixo.*…"
        // Casa.procurar does network I/O, which Android forbids on the main thread, so it runs on
        // a plain worker thread.
        thread {
            val achadas = Jarvis.casa.procurar(prefixo)
            runOnUiThread {
                // Registering and saving happen on the UI thread, the same thread the Cadastrar
                // button uses, so the board list is not changed from two threads.
                achadas.forEach { (endereco, info) -> Jarvis.casa.cadastrar(info.nome, endereco, token) }
                Jarvis.salvar(this)
                aviso.text = if (achadas.isEmpty()) "Nenhuma placa achada em $prefixo.*."
                else "Achei: ${achadas.joinToString { "${it.second.nome} (${it.first})" }}."
                mostrar()
            }
        }
    }

    private fun mostrar() {
        estado.text = "Estado: ${Jarvis.estado}"
        // Joins the conversation while holding the list's own lock, so a writer that takes the
        // same lock cannot change it mid-join.
        conversa.text = synchronized(Jarvis.conversa) { Jarvis.conversa.joinToString("\n") }
        placas.text = Jarvis.casa.nomes()
        // An empty list joins to "", which ifEmpty replaces with "nenhuma ainda".
        lembrancas.text = Jarvis.lembrancas.getFatos().joinToString("\n").ifEmpty { "nenhuma ainda" }
    }

    override fun onResume() {
        super.onResume()
        // Registers this activity's mostrar so Jarvis can refresh the screen. It also redraws at
        // once to catch changes made while the screen was paused.
        Jarvis.aoMudar = ::mostrar
        mostrar()
    }

    override fun onPause() {
        // Clearing aoMudar before super.onPause means Jarvis stops calling into, and referencing,
        // a screen that is no longer shown.
        Jarvis.aoMudar = null
        super.onPause()
    }
}
