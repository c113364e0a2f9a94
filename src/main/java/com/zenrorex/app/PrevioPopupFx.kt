package com.zenrorex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.jvm.internal.Ref

// Vista previa del clip en el popup: la foto con sus efectos en tiempoLocal (el video va en la textura encima).
class PrevioPopupFx internal constructor(
    private val activity: EditorVideoZenroRexActivity,
    private val clip: ElementoVideoZenroRex,
    private val temporal: EditorVideoZenroRexActivity.FxClip,
    private val tiempoLocal: Ref.LongRef
) : View(activity) {
    private val foto = if (clip is ElementoVideoZenroRex.Foto) FotosVerticalesZenroRex.cargar(activity, clip.uri, 720) else null
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(7, 13, 24))
        val imagen = foto ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        // The same effect code as the export, so the popup shows what the MP4 will show.
        val fx = FxExportacionZenroRex.conMovimientoFoto(temporal.exportacion(), clip) ?: return
        canvas.save()
        FxExportacionZenroRex.aplicarTransformaciones(canvas, w, h, fx, tiempoLocal.element, clip.duracionMs)
        pincel.alpha = activity.alphaFx(temporal, tiempoLocal.element, clip.duracionMs)
        pincel.colorFilter = FxExportacionZenroRex.filtro(temporal.filtro)
        FotosVerticalesZenroRex.dibujar(canvas, imagen, w, h, pincel)
        canvas.restore()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        foto?.recycle()
    }
}
