package com.brimelix.movel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** INICIA COM O CELULAR - só religa se foi deixado ligado. */
class Inicio : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Every other broadcast is ignored.
        if (i.action != Intent.ACTION_BOOT_COMPLETED) return
        // The service comes back only if "ligado" was saved as true. A missing value counts as
        // off.
        if (Jarvis.prefs(ctx).getBoolean("ligado", false)) {
            JarvisServico.mandar(ctx, "ligar")
        }
    }
}
