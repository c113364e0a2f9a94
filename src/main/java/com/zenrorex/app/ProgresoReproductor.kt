/*
 * Runnable that shows a MediaPlayer's position and length as m:ss / m:ss, reposting every 120 ms;
 * it stops once the player is null or paused, so it must be posted again on resume.
 */
package com.zenrorex.app

import android.media.MediaPlayer
import android.os.Handler
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.Locale

internal class ProgresoReproductor(
    private val player: Ref.ObjectRef<MediaPlayer?>,
    private val duracion: TextView,
    private val handler: Handler
) : Runnable {

    override fun run() {
        val actual = player.element ?: return
        if (!actual.isPlaying) return

        // A zero duration becomes 1 ms to avoid a meaningless total; a position of 125000 ms shows
        // 2:05.
        val total = actual.duration.coerceAtLeast(1)
        val pos = actual.currentPosition

        duracion.text = String.format(
            Locale.getDefault(),
            "%d:%02d / %d:%02d",
            pos / 60000,
            (pos / 1000) % 60,
            total / 60000,
            (total / 1000) % 60
        )

        handler.postDelayed(this, 120)
    }
}
