/*
 * Draws the audio peaks as translucent vertical lines, one per peak, spread evenly across the
 * view. A null or empty peak array draws nothing.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// Forma de onda del audio dibujada sobre la regla de tiempo.
class ReglaOndaEditorVideo internal constructor(
    private val activity: EditorVideoZenroRexActivity
) : View(activity) {
    private val pintura: Paint

    init {
        pintura = Paint(Paint.ANTI_ALIAS_FLAG)
        pintura.setColor(Color.argb(105, 30, 218, 205))
        pintura.setStrokeWidth(
            activity.dp(
                1
            ).coerceAtLeast(1f)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picos = activity.picosAudio
        if (picos == null || picos.isEmpty()) return
        // Lines are centred at 70% of the height and reach up to 23% each way, so a full peak
        // spans from 47% to 93%.
        val centro = height * .7f
        val alto = height * .23f
        val separacion = (width / picos.size.toFloat()).coerceAtLeast(1f)
        for (indice in picos.indices) {
            val x = indice * separacion
            val altoPico = picos[indice].coerceIn(0f, 1f) * alto
            canvas.drawLine(x, centro - altoPico, x, centro + altoPico, pintura)
        }
    }
}
