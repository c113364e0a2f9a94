/*
 * Runnable that shows the elapsed time of an audio comment recording every 200 ms, stopping once
 * the recording flag clears.
 */
package com.zenrorex.app

import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RelojComentarioRunnable(
    private val grabandoComentario: Ref.BooleanRef,
    private val inicioComentarioAudio: Ref.LongRef,
    private val estadoAudio: TextView,
    private val handlerComentario: Handler
) : Runnable {

    override fun run() {
        if (!grabandoComentario.element) return

        // The elapsed seconds are capped at 15, so the fixed "0:" prefix stays valid; 7400 ms
        // shows 0:07, and 20000 ms shows 0:15.
        val seg = (
                (System.currentTimeMillis() - inicioComentarioAudio.element) / 1000
                )
            .toInt()
            .coerceAtMost(15)

        estadoAudio.text =
            "🎙   ▂▅▇▃▆▂▇   0:${seg.toString().padStart(2, '0')}"

        handlerComentario.postDelayed(this, 200)
    }
}
