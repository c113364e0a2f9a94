/*
 * Draws only in manual mode, and redraws itself every 100 ms while attached and visible so the
 * stamp keeps animating. Outside manual mode it returns early and stops rescheduling.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.os.SystemClock
import android.view.View

// Overlay on the preview: in manual mode it draws the on-screen text and the animated stamp.
class CapaManualEditorVideo internal constructor(
    private val activity: EditorVideoZenroRexActivity
) : View(activity) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!activity.modoManual) return
        val t = activity.tiempoVistaMs
        // The text shows in the half-open window that starts at textoManualInicioMs and lasts
        // textoManualDuracionMs.
        if (activity.textoManual.isNotBlank() && t >= activity.textoManualInicioMs && t < activity.textoManualInicioMs + activity.textoManualDuracionMs) activity.dibujarTextoEstilizado(
            canvas,
            width,
            height
        )
        activity.vista.dibujarSello(canvas, width, height, (SystemClock.uptimeMillis() - activity.inicioAnimacion) / 1000.0)
        if (this.isAttachedToWindow && visibility == VISIBLE) postInvalidateDelayed(100)
    }
}
