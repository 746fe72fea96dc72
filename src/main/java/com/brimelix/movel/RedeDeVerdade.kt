/*
 * Performs an HTTP GET with HttpURLConnection, using one timeout for both connecting and reading,
 * returning the body only on a 2xx status and otherwise throwing.
 */
package com.brimelix.movel

import java.net.HttpURLConnection
import java.net.URL

/**
 * A rede de verdade, por HttpURLConnection.
 */
object RedeDeVerdade : Rede {
    override fun get(endereco: String, esperaMs: Int): String {
        val con = URL(endereco).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = esperaMs
            con.readTimeout = esperaMs
            con.useCaches = false
            // Reading responseCode sends the request, so the timeouts above must be set first.
            if (con.responseCode !in 200..299) {
                throw IllegalStateException("a placa respondeu ${con.responseCode}")
            }
            con.inputStream.bufferedReader().use { return it.readText() }
        } finally {
            con.disconnect()
        }
    }
}
