/*
 * Draws a diagnostic overlay that maps normalized face samples onto a source frame fitted and
 * centered inside the view. Each onDraw pass reads the public properties and picks the sample
 * closest to instanteMs. It then draws either a face oval with a track label and optional eye
 * circles, or, in experimental mode, only iris rings from samples within 170 ms.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.max

/**
 * Diagnóstico visual: dibuja un óvalo sobre el rostro de la muestra más cercana
 * al instante actual y, opcionalmente, los ojos estimados o, en modo
 * experimental, los anillos de iris.
 */
class ClipxFaceOverlayView(context: Context) : View(context) {

    /**
     * x and y are fractions of the source frame, scaled by the render width and height; ojos is
     * scaled by the render width only.
     */
    data class Muestra(val ms: Long, val x: Float, val y: Float, val ojos: Float, val pista: Int)
    /**
     * radioExterior and radioPupila are scaled by the render width and handled as diameters below.
     */
    data class IrisMuestra(
        val ms: Long,
        val x: Float,
        val y: Float,
        val radioExterior: Float,
        val radioPupila: Float
    )

    var muestras: List<Muestra> = emptyList()
    var anchoFuente: Int = 0
    var altoFuente: Int = 0
    var instanteMs: Long = 0L
    var mostrarOjosEstimados: Boolean = false
    var mostrarVerdeExperimental: Boolean = false
    var irisMuestras: List<IrisMuestra> = emptyList()

    private val trazoIris = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(175, 24, 200, 82)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rellenoVerde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(145, 20, 225, 95)
        style = Paint.Style.FILL
    }
    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(20, 230, 210)
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }
    private val etiqueta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(20, 230, 210)
        textSize = 13f * resources.displayMetrics.scaledDensity
        isFakeBoldText = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (anchoFuente <= 0 || altoFuente <= 0 || muestras.isEmpty()) return
        // The frame is fitted inside the view: a 1000x500 source in a 500x500 view gives escala
        // 0.5, a 500x250 render and offY 125, so it is centered with bars above and below.
        val escala = minOf(width.toFloat() / anchoFuente, height.toFloat() / altoFuente)
        val anchoRender = anchoFuente * escala
        val altoRender = altoFuente * escala
        val offX = (width - anchoRender) / 2f
        val offY = (height - altoRender) / 2f
        // The nearest sample is chosen by absolute time difference, and on a tie the first one in
        // list order wins.
        val m = muestras.minByOrNull { kotlin.math.abs(it.ms - instanteMs) }
        // Sin una muestra a menos de 170 ms no se dibuja nada, salvo en modo experimental.
        if (!mostrarVerdeExperimental && (m == null || kotlin.math.abs(m.ms - instanteMs) > 170L)) return
        val cx = offX + (m?.x ?: 0f) * anchoRender
        val cy = offY + (m?.y ?: 0f) * altoRender
        val distOjos = (m?.ojos ?: 0f) * anchoRender * 0.5f
        // distOjos is half the scaled eye distance, so each eye circle is drawn that far left and
        // right of the center.
        if (!mostrarVerdeExperimental && distOjos <= 0f) return
        if (mostrarVerdeExperimental) {
            irisMuestras
                .filter { kotlin.math.abs(it.ms - instanteMs) <= 170L }
                .forEach { iris ->
                    val diametroIris = iris.radioExterior * anchoRender
                    val diametroPupila = iris.radioPupila * anchoRender
                    // A ring is skipped when the iris is under 2.5 px or the pupil reaches 80% of
                    // the iris or more.
                    if (!(diametroIris >= 2.5f && diametroPupila < diametroIris * 0.8f)) return@forEach
                    val ix = offX + iris.x * anchoRender
                    val iy = offY + iris.y * altoRender
                    // The stroke width and the circle radius together make the ring cover the band
                    // from the inner edge to the iris size: with iris 20 and pupil 4, inner is
                    // max(4.6, 7) = 7, width is 13, radius is 13.5, and the ring spans 7 to 20 px
                    // from the center.
                    trazoIris.strokeWidth =
                        (diametroIris - max(diametroPupila * 1.15f, diametroIris * 0.35f))
                            .coerceAtLeast(1f)
                    canvas.drawCircle(
                        ix,
                        iy,
                        (diametroIris + max(diametroPupila * 1.15f, diametroIris * 0.35f)) / 2f,
                        trazoIris
                    )
                }
            // Experimental mode never draws the face oval, the label or the eye circles.
            return
        }
        // anchoBox is a half-width, so the oval is twice this wide; it is at least 12 px.
        val anchoBox = ((m?.ojos ?: 0f) * anchoRender * 1.35f).coerceAtLeast(12f)
        val altoBox = anchoBox * 1.30f
        val izquierda = cx - anchoBox
        val arriba = cy - altoBox
        canvas.drawOval(
            izquierda, arriba,
            cx + anchoBox, cy + altoBox,
            trazo
        )
        // The label baseline sits 8 px above the top-left corner of the oval's bounds.
        canvas.drawText("Rostro ${m?.pista ?: 0}", izquierda, arriba - 8f, etiqueta)
        if (mostrarOjosEstimados) {
            // The eye radius is 24% of distOjos, clamped between 4 px and 20 dp.
            val radioOjo = (distOjos * 0.24f).coerceIn(4f, 20f * resources.displayMetrics.density)
            canvas.drawCircle(cx - distOjos, cy, radioOjo, trazo)
            canvas.drawCircle(cx + distOjos, cy, radioOjo, trazo)
        }
    }

}
