/*
 * A view over the popup preview that draws the visual effects at the clip's timeline time. It
 * reads the shared tiempoLocal, which the test loop updates before invalidating this view.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.view.View
import kotlin.jvm.internal.Ref

class CapaEfectosPopupFx internal constructor(
    private val activity: EditorVideoZenroRexActivity,
    private val clip: ElementoVideoZenroRex,
    private val tiempoLocal: Ref.LongRef
) : View(activity) {
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (activity.modoManual) return
        // Sólo se dibuja si hay algún efecto activo.
        var previewHabilitado = false
        for (estaActivo in activity.efectos) {
            if (estaActivo) {
                previewHabilitado = true
                break
            }
        }
        if (!previewHabilitado) return
        val ancho = width.toFloat()
        val alto = height.toFloat()
        if (ancho <= 0f || alto <= 0f) return
        // Converts to absolute timeline seconds: a posicionMs of 10000 plus a local time of 500
        // gives 10.5.
        val seg =
            ((clip.posicionMs + tiempoLocal.element).toDouble()) / 1000.0
        var intens = activity.intensidadVisual
        // During a live mix while playing, intensity is scaled by the audio level: a level of 0
        // keeps 35% and a level of 1 keeps 100%.
        if (activity.mezclaDirecta && activity.reproduciendo) intens *= 0.35f + activity.analizadorAudio.nivel * 0.65f
        val centroX = ancho * 0.5f
        val centroY = alto * 0.4f
        // For example, a 1000×800 view gives min(255, 164) = 164.
        val tam = minOf(ancho * 0.255f, alto * 0.205f)
        activity.motorVisual.dibujarFondo(c, ancho, alto, centroX, centroY, tam, seg, intens, activity.turquesa, activity.efectos)
        activity.motorVisual.dibujarFrente(c, ancho, alto, centroX, centroY, tam, seg, intens, activity.turquesa, activity.efectos)
    }
}
