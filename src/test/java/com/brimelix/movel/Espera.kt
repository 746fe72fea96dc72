package com.brimelix.movel

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Roda a thread principal até [pronto] valer (o serviço e o ouvido trabalham em outras threads). */
fun esperarAte(segundos: Int = 15, pronto: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (!pronto()) {
        check(System.currentTimeMillis() < fim) { "não aconteceu a tempo; estado: ${Jarvis.estado}" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Serve em 127.0.0.1 um zip de modelo (uma pasta no topo, com am/final.mdl) e aponta o Ouvido para ele. */
fun servirModelo(ctx: android.content.Context): com.sun.net.httpserver.HttpServer {
    val zip = java.io.ByteArrayOutputStream()
    java.util.zip.ZipOutputStream(zip).use { z ->
        for (nome in listOf("modelo/", "modelo/am/")) z.putNextEntry(java.util.zip.ZipEntry(nome))
        z.putNextEntry(java.util.zip.ZipEntry("modelo/am/final.mdl")); z.write("mdl".toByteArray())
    }
    val s = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/modelo.zip") { t -> t.sendResponseHeaders(200, zip.size().toLong()); t.responseBody.use { it.write(zip.toByteArray()) } }
    s.start()
    Jarvis.prefs(ctx).edit().putString("enderecoDoModelo", "http://127.0.0.1:${s.address.port}/modelo.zip").commit()
    return s
}
