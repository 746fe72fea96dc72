package com.brimelix.movel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.provider.AlarmClock
import java.text.Normalizer

/**
 * As mãos de verdade do Jarvis: cada ferramenta vira uma ação no celular.
 *
 * O Jarvis não envia mensagem nem liga sozinho: o WhatsApp abre JÁ COM o texto
 * escrito e o discador com o número; quem envia ou liga é o chefe.
 */
class MaosDoCelular(
    private val ctx: Context,
    private val casa: Casa,
    private val lembrancas: Lembrancas,
) : Maos {

    /**
     * Every branch answers with text for Jarvis to speak. Bad arguments return early from here
     * with a message rather than throwing.
     */
    override fun fazer(nome: String, args: Map<String, Any>): String {
        return when (nome) {
            "abrir_app" -> abrirApp(args.texto("nome"))
            "casa" -> casa.comandar(
                args.texto("placa"), args.texto("canal").ifEmpty { null }, args.texto("acao")
            )
            "casa_listar" -> casa.resumoParaAIA()
            "pesquisar" -> {
                val busca = args.texto("texto")
                abrirLink("https://www.google.com/search?q=${Uri.encode(busca)}", "pesquisa aberta")
            }
            "youtube" -> {
                val busca = args.texto("texto")
                abrirLink("https://www.youtube.com/results?search_query=${Uri.encode(busca)}", "YouTube aberto")
            }
            "mapa" -> {
                val lugar = args.texto("lugar")
                abrir(
                    Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(lugar)}")),
                    "mapa aberto"
                )
            }
            "whatsapp" -> {
                // Returns from fazer when the number lacks the area code. The wa.me link takes the
                // digits with the country code.
                val telefone = soDigitos(args.texto("numero"))
                    ?: return "número inválido: diga com o DDD"
                abrirLink(
                    "https://wa.me/$telefone?text=${Uri.encode(args.texto("texto"))}",
                    "mensagem pronta no WhatsApp; falta o chefe tocar em enviar"
                )
            }
            "discar" -> {
                val numero = soDigitos(args.texto("numero")) ?: return "número inválido"
                abrir(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$numero")),
                    "discador aberto; falta o chefe tocar em ligar"
                )
            }
            "lembrar" -> lembrancas.guardar(args.texto("fato"))
            "alarme" -> {
                val hora = args.numero("hora") ?: return "faltou a hora"
                val minuto = args.numero("minuto") ?: 0
                // A missing minute defaults to 0, so "hora 7" sets 07:00. Out-of-range values
                // never reach the clock app.
                if (hora !in 0..23 || minuto !in 0..59) return "hora inválida"
                val horario = "%02d:%02d".format(hora, minuto)
                abrir(
                    Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, hora)
                        .putExtra(AlarmClock.EXTRA_MINUTES, minuto)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true)   // marca direto, sem abrir tela por cima da conversa
                        .putExtra(
                            AlarmClock.EXTRA_MESSAGE,
                            args.texto("rotulo").ifEmpty { "Jarvis" }
                        ),
                    "alarme marcado para $horario"
                )
            }
            "timer" -> {
                val segundos = args.numero("segundos") ?: return "faltou a duração"
                // 86400 seconds is 24 hours. Zero or negative durations are rejected.
                if (segundos !in 1..86400) return "duração inválida"
                abrir(
                    Intent(AlarmClock.ACTION_SET_TIMER)
                        .putExtra(AlarmClock.EXTRA_LENGTH, segundos)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                        .putExtra(
                            AlarmClock.EXTRA_MESSAGE,
                            args.texto("rotulo").ifEmpty { "Jarvis" }
                        ),
                    "timer de $segundos segundos"
                )
            }
            "volume" -> {
                val nivel = args.numero("nivel") ?: return "faltou o nível"
                // The spoken level is a percentage. Out-of-range values are clamped, so 150
                // becomes 100.
                val pct = nivel.coerceIn(0, 100)
                val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maximo = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Scales to the device's step count: with a maximum of 15 and 50%, 750/100 = 7.5
                // rounds to 8. Flags 0 shows no volume panel.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(maximo * pct / 100f), 0)
                "volume em $pct%"
            }
            "lanterna" -> lanterna(args["ligar"] == true || args.texto("ligar") == "true")
            else -> "ferramenta desconhecida: $nome"
        }
    }

    /**
     * A missing key gives "", so callers test isEmpty() rather than null.
     */
    private fun Map<String, Any>.texto(nome: String): String =
        (this[nome] ?: "").toString().trim()

    /** Número que o modelo manda como número de JSON ou como texto. */
    private fun Map<String, Any>.numero(nome: String): Int? =
        (this[nome] as? Number)?.toInt() ?: texto(nome).toIntOrNull()

    /** Só dígitos, com o 55 na frente; null se, sem o 55, não sobrarem 10 ou 11 dígitos. */
    private fun soDigitos(s: String): String? {
        // For example, "(11) 98765-4321" becomes "11987654321" (11 digits), then "5511987654321".
        // A leading 55 is stripped only from longer numbers, so it is never doubled and a DDD 55 stays.
        val d = s.filter { it.isDigit() }.let { if (it.length > 11) it.removePrefix("55") else it }
        return if (d.length in 10..11) "55$d" else null
    }

    private fun abrir(i: Intent, ok: String): String {
        // Only ActivityNotFoundException becomes a spoken message. Any other exception from
        // startActivity propagates.
        return try {
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))   // ctx pode não ser uma Activity
            ok
        } catch (e: ActivityNotFoundException) {
            "nenhum aplicativo faz isso neste celular"
        }
    }

    private fun abrirLink(url: String, ok: String): String =
        abrir(Intent(Intent.ACTION_VIEW, Uri.parse(url)), ok)

    /** Sem acento e em minúsculas, para comparar nome de app com o que o chefe falou. */
    private fun semAcento(s: String): String = Normalizer
        .normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
        .trim()

    /**
     * Abre QUALQUER app do celular pelo nome que o Jarvis ouviu: WhatsApp, o do
     * banco, o que for. Busca entre os apps que têm tela inicial pelo nome visto
     * na tela (comparação sem acento). Não faz nada depois de abrir.
     */
    private fun abrirApp(nome: String): String {
        if (nome.isBlank()) return "faltou o nome do app"
        val pm = ctx.packageManager
        val apps = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        )
        val n = semAcento(nome)
        // Three passes, strictest first. In the last pass, labels under 4 letters are excluded so
        // they cannot match almost any phrase. "whatsapp do trabalho" finds "WhatsApp" only in
        // that pass.
        val achado = apps.firstOrNull { semAcento(it.loadLabel(pm).toString()) == n }                   // nome igual
            ?: apps.firstOrNull { semAcento(it.loadLabel(pm).toString()).contains(n) }                  // o nome do app contém o que ouviu
            ?: apps.firstOrNull { n.contains(semAcento(it.loadLabel(pm).toString())) && semAcento(it.loadLabel(pm).toString()).length >= 4 }   // o que ouviu contém o nome do app (4 letras ou mais)
            ?: return "não achei o app \"$nome\" instalado"
        // A package from the launcher query can still give no launch intent. That null is
        // reported, not thrown.
        val intent = pm.getLaunchIntentForPackage(achado.activityInfo.packageName) ?: return "esse app não abre direto"
        return abrir(intent, "abri o " + achado.loadLabel(pm))
    }

    private fun instalado(pacote: String): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(pacote, 0)
        true
    }.getOrDefault(false)

    /** Liga/desliga a lanterna pelo próprio serviço de câmera (sem abrir o app Câmera). */
    private fun lanterna(ligar: Boolean): String {
        val gerenciador = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val camera = gerenciador.cameraIdList.firstOrNull {
            gerenciador.getCameraCharacteristics(it)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return "este celular não tem lanterna"
        // setTorchMode can throw CameraAccessException, and it is not caught here.
        gerenciador.setTorchMode(camera, ligar)
        return if (ligar) "lanterna ligada" else "lanterna desligada"
    }
}
