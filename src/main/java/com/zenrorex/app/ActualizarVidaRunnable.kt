/*
 * Runnable that rewrites a TextView each minute with the activity's remaining publication life,
 * reposting itself until the view detaches.
 */
package com.zenrorex.app

import android.os.Handler
import android.widget.TextView

internal class ActualizarVidaRunnable(
    private val txtVida: TextView,
    private val activity: MiPerfilActivity,
    private val fechaServidor: String,
    private val handlerVida: Handler
) : Runnable {

    override fun run() {
        // A detached view ends the repost loop.
        if (!txtVida.isAttachedToWindow) return

        txtVida.text =
            "◷ " + activity.obtenerVidaRestantePublicacion(fechaServidor)

        handlerVida.postDelayed(this, 60_000L)
    }
}
