package com.zenrorex.app

import android.graphics.Matrix
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.MatrixTransformation
import kotlin.math.abs
import kotlin.math.sin

/**
 * Transformación de frame para la exportación.
 *
 * Aplica el efecto elegido y las animaciones de unión a nivel de Matrix,
 * actualizándose dinámicamente con cada instante del video.
 */
@UnstableApi
internal class ExportMatrixTransformation(
    private val fx: String,
    private val intensidad: Float,
    /** Uniones entre clips con su instante, duración y tipo de animación */
    private val uniones: List<ClipxEditorActivity.UnionExport>,
    private val activity: ClipxEditorActivity
) : MatrixTransformation {

    /**
     * Built fresh for every frame: the base effect sets scale, rotation and offsets first, and any
     * active union animation is layered on top.
     */
    override fun getMatrix(presentationTimeUs: Long): Matrix {
        // Whole milliseconds drive every sine, so a divisor sets the period: sin(tMs / 32.0)
        // repeats about every 201 ms.
        val tMs = presentationTimeUs / 1000L
        // STRETCH, WIPE, OPEN and CLOSE call setScale on this matrix, so their one-axis scale
        // comes before the post* steps below.
        val matrix = Matrix()

        var scale     = 1.0f
        var rotation  = 0f
        var tx        = 0f
        var ty        = 0f

        when (fx) {
            "SHAKE"        -> { tx = intensidad * 0.012f * sin(tMs / 32.0).toFloat() }
            "SHAKE_STRONG" -> { tx = intensidad * 0.026f * sin(tMs / 24.0).toFloat() }
            "ZOOM", "BEAT_ZOOM" -> { scale = 1f + intensidad * 0.04f }
            "ZOOM_OUT"     -> { scale = 1f - intensidad * 0.04f }
            "PULSE"        -> { scale = 1f + intensidad * 0.018f * sin(tMs / 120.0).toFloat() }
            "SPIN"         -> { rotation = intensidad * 1.6f * sin(tMs / 240.0).toFloat() }
            "SWING"        -> { rotation = intensidad * 2.2f * sin(tMs / 150.0).toFloat() }
            "BOUNCE"       -> { ty = intensidad * 0.018f * abs(sin(tMs / 130.0)).toFloat() }
            "IMPACT", "ZOOM_IMPACT" -> { scale = 1f + intensidad * 0.035f * sin(tMs / 95.0).toFloat() }
            "BASS_PULSE"   -> { scale = 1f + intensidad * 0.035f * sin(tMs / 95.0).toFloat() }
        }

        // ── Animaciones de unión en la EXPORTACIÓN ─────────────────────────
        val unionActiva = uniones.firstOrNull { union ->
            tMs >= union.tiempoMs && tMs < (union.tiempoMs + union.duracionMs)
        }
        // Windows are half-open [tiempoMs, tiempoMs + duracionMs). Only the first matching union
        // in the list animates when windows overlap.
        if (unionActiva != null) {
            val tUnion = unionActiva.tiempoMs
            val dur = unionActiva.duracionMs
            val tipo = unionActiva.tipo
            // Every formula below reaches its rest value when ei is 1. For example, ZOOM_IN gives
            // 1.28 - 0.28 = 1.0.
            val ei = activity.progresoEntrada(tMs, tUnion, dur)

            when (tipo) {
                // Zoom In: escala 1.28 → 1.0 (termina en escala normal)
                "ZOOM_IN"  -> scale *= (1.28f - ei * 0.28f)
                // Zoom Out: escala 0.72+0.28·ei (crece desde lejos)
                "ZOOM_OUT" -> scale *= (0.72f + ei * 0.28f)
                // Shake: oscilación que decae a 0 al entrar
                "SHAKE"        -> tx += (1f - ei) * 0.035f * sin(tMs / 22.0).toFloat()
                "GLITCH"       -> tx += (1f - ei) * 0.035f * sin(tMs / 22.0).toFloat()
                "GLITCH_STRONG"-> tx += (1f - ei) * 0.035f * sin(tMs / 22.0).toFloat()
                // Slide: empuja desde el lado indicado (sin píxeles hardcoded)
                "SLIDE_LEFT", "PUSH_LEFT"  -> tx += (1f - ei) * 0.65f
                "SLIDE_RIGHT", "PUSH_RIGHT" -> tx -= (1f - ei) * 0.65f
                // STRETCH / OPEN / WIPE: escala en una dimensión
                "STRETCH_H", "STRETCH_V", "WIPE_H", "WIPE_V", "OPEN", "CLOSE" -> {
                    // Goes from 0.15 at ei = 0 to 1.0 at ei = 1. At ei = 0.5 it is 0.575.
                    val ek = 0.15f + ei * 0.85f
                    when (tipo) {
                        "STRETCH_H", "OPEN", "WIPE_H" -> matrix.setScale(ek, 1f)
                        "STRETCH_V", "CLOSE", "WIPE_V" -> matrix.setScale(1f, ek)
                    }
                }
                "SLIDE_UP", "PUSH_UP" -> ty += (1f - ei) * 0.55f
                "SLIDE_DOWN", "PUSH_DOWN" -> ty -= (1f - ei) * 0.55f
                "ROTATE_90"    -> rotation += (1f - ei) * (-90f)
                "ROTATE_180"   -> rotation += (1f - ei) * (-180f)
                "SWING"        -> rotation += (1f - ei) * (-12f)
                "SPIN"         -> {
                    // At ei = 0 this starts at -18° and 0.9 scale, ending at 0° and 1.0.
                    rotation += (1f - ei) * (-18f)
                    scale *= (0.9f + ei * 0.1f)
                }
                // Pulso: latido suave → escala 1.0 al entrar
                "PULSE"        -> scale *= (0.86f + ei * 0.14f)
                // Impact: impacto que relaja a escala 1.0
                "IMPACT", "ZOOM_IMPACT"      -> scale *= (1.35f - ei * 0.35f)
                // Diagonales
                "DIAG_TL"      -> { tx += (1f - ei) * 0.35f; ty += (1f - ei) * 0.30f }
                "DIAG_TR"      -> { tx -= (1f - ei) * 0.35f; ty += (1f - ei) * 0.30f }
            }
        }

        // post* order is scale, then rotate, then translate, so the offsets are never scaled or
        // rotated. Neutral values skip their call.
        if (scale != 1f) matrix.postScale(scale, scale)
        if (rotation != 0f) matrix.postRotate(rotation)
        if (tx != 0f || ty != 0f) matrix.postTranslate(tx, ty)

        return matrix
    }
}
