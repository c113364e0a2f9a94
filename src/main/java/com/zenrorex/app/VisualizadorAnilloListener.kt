/*
 * Turns Visualizer waveform captures into a level for the ring view. The unsigned 8-bit samples
 * are centred on 128, their RMS is scaled and clamped, and the result is posted to the view's
 * thread. FFT captures are ignored.
 */
package com.zenrorex.app

import android.media.audiofx.Visualizer
import kotlin.math.sqrt

internal class VisualizadorAnilloListener(
    private val anillo: MiPerfilActivity.AudioRingView
) : Visualizer.OnDataCaptureListener {

    override fun onWaveFormDataCapture(
        v: Visualizer?,
        data: ByteArray?,
        rate: Int
    ) {
        if (data == null || data.isEmpty()) return

        var suma = 0.0

        for (b in data) {
            val muestra = (b.toInt() and 0xFF) - 128
            suma += muestra * muestra
        }

        val rms = sqrt(suma / data.size)
        // An RMS of 32 gives 0.6; silence floors at 0.08, and anything louder than about 53 caps
        // at 1.
        val nivel = (rms / 128.0 * 2.4).toFloat().coerceIn(0.08f, 1f)

        anillo.post {
            anillo.setNivel(nivel)
        }
    }

    override fun onFftDataCapture(
        v: Visualizer?,
        data: ByteArray?,
        rate: Int
    ) {
    }
}
