/*
 * Finds a dark, locally contrasting spot inside an eye crop and reports it as a pupil candidate.
 * It then looks for a brighter step along near-horizontal rays from that spot and reports it as an
 * iris radius candidate. analizarOjo shrinks the crop and converts it to a luminance array. It
 * scores a grid of centres at a few radii by comparing an inner disc with a surrounding ring, and
 * keeps the best one. The winning centre and radius feed the radial profile search, and every
 * early rejection goes through sinResultado.
 */
package com.zenrorex.app

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.cos
import kotlin.math.sin

/**
 * Busca, de forma acotada, un centro local OSCURO con contraste suficiente dentro de un recorte
 * ocular. Luego estima un posible radio de iris a partir de un perfil radial de luminancia.
 *
 * Importante: esta clase NO confirma límites reales de iris/pupila. Solo produce candidatos
 * heurísticos.
 */
class ClipxIrisDetector {

    /**
     * Centre coordinates are fractions of the working bitmap, so they map directly onto the
     * original crop; pixel radii are converted back to original-crop pixels by dividing by the
     * scale.
     */
    data class Resultado(
        val centroXNormalizado: Float,
        val centroYNormalizado: Float,
        val radioPupilaEstimadoPx: Float,
        val confianzaHeuristica: Float,
        val valido: Boolean,
        val explicacion: String,
        val radioIrisCandidatoPx: Float = 0f,
        val contrasteBordeIris: Float = 0f,
        val bordeIrisEvaluable: Boolean = false
    )

    fun analizarOjo(ojo: Bitmap): Resultado {
        /**
         * Recycled bitmaps and crops smaller than 48x32 are rejected before any pixel access.
         */
        if (ojo.isRecycled || ojo.width < 48 || ojo.height < 32) {
            return sinResultado("Recorte insuficiente para evaluar el ojo.")
        }

        // Reduce el cálculo sin cambiar resoluciones nativas: solo escala el recorte temporal.
        val maxLado = 192
        /**
         * The scale is capped at 1 so small crops are never enlarged; for example, a 384x256 crop
         * gives 0.5 and a 192x128 working image.
         */
        val escala = minOf(1f, maxLado.toFloat() / maxOf(ojo.width, ojo.height))
        val w = maxOf(1, (ojo.width * escala).toInt())
        val h = maxOf(1, (ojo.height * escala).toInt())
        /**
         * When no scaling is needed the caller's bitmap is read directly, which is why the finally
         * block recycles only a separate copy.
         */
        val trabajo = if (w == ojo.width && h == ojo.height) ojo else Bitmap.createScaledBitmap(ojo, w, h, true)
        try {
            val pixels = IntArray(w * h)
            trabajo.getPixels(pixels, 0, w, 0, 0, w, h)
            val luma = FloatArray(w * h)
            for (i in pixels.indices) {
                val p = pixels[i]
                // Weighted luminance in the range 0..255 for each pixel, stored row-major with
                // stride w.
                luma[i] = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)
            }
            // Busca en la franja horizontal central y en la mitad inferior del recorte, sin salir del ojo recortado.
            val sx0 = (w * 0.22f).toInt().coerceIn(0, w - 1)
            // coerceIn keeps each search window at least one pixel wide even on tiny images.
            val sx1 = (w * 0.83f).toInt().coerceIn(sx0 + 1, w)
            val sy0 = (h * 0.49f).toInt().coerceIn(0, h - 1)
            val sy1 = (h * 0.82f).toInt().coerceIn(sy0 + 1, h)
            val minSide = minOf(w, h).toFloat()
            // Three radii proportional to the shorter side, each with a floor; for minSide 128
            // they are 4, 7 and 9, and distinct drops duplicates when the floors collide.
            val radiosCandidatos = listOf(
                maxOf(2, (minSide * 0.035f).toInt()),
                maxOf(3, (minSide * 0.055f).toInt()),
                maxOf(4, (minSide * 0.075f).toInt())
            ).distinct()

            var mejorX = -1
            var mejorY = -1
            var mejorR = 0
            var mejorContraste = 0f
            var mejorScore = Float.NEGATIVE_INFINITY

            radiosCandidatos.forEach { r ->
                val margen = maxOf(r + 3, r * 2)
                for (y in maxOf(sy0, margen) until minOf(sy1, h - margen) step 2) {
                    for (x in maxOf(sx0, margen) until minOf(sx1, w - margen) step 2) {
                        var sumInterior = 0f
                        var nInterior = 0
                        var sumAnillo = 0f
                        var nAnillo = 0
                        // Only every second offset is sampled, which quarters the work. Pixels
                        // within r form the interior, pixels between 1.45r and margen form the
                        // ring, and the gap between them is ignored.
                        for (dy in -margen..margen step 2) {
                            for (dx in -margen..margen step 2) {
                                val d2 = dx * dx + dy * dy
                                val v = luma[(y + dy) * w + (x + dx)]
                                if (d2 <= r * r) {
                                    sumInterior += v
                                    nInterior++
                                } else if (d2 >= (r * 1.45f).let { it * it } && d2 <= margen * margen) {
                                    sumAnillo += v
                                    nAnillo++
                                }
                            }
                        }
                        // Skips centres where too few samples fall in either zone.
                        if (nInterior < 3 || nAnillo < 6) continue
                        val interior = sumInterior / nInterior
                        val anillo = sumAnillo / nAnillo
                        val contraste = anillo - interior
                        // Preferir zonas muy oscuras, pero exigir contraste local real.
                        val score = contraste * (0.5f + ((130f - interior).coerceIn(0f, 130f) / 130f) * 0.5f) -
                            if (y < h * 0.56f) 7f else 0f
                        if (score > mejorScore) {
                            mejorScore = score
                            mejorContraste = contraste
                            mejorX = x; mejorY = y; mejorR = r
                        }
                    }
                }
            }

            // mejorX stays -1 when no window could be scored.
            if (mejorX < 0 || mejorContraste < 12f) {
                return sinResultado("No se encontró un centro oscuro con contraste local suficiente.")
            }

            // Confidence maps contrast 12..67 onto 0..1; with the 0.18 floor, valid in practice
            // needs contrast of about 21.9 or more.
            val score = ((mejorContraste - 12f) / 55f).coerceIn(0f, 1f)
            val validoHeuristico = mejorContraste >= 20f && score >= 0.18f

            // Segunda señal morfométrica radial: perfil de luminancia a partir del candidato pupilar.
            // En imágenes sin gradiente pupila/iris claro no se fuerza un borde.
            val minIris = maxOf(mejorR + 2, (minSide * 0.065f).toInt())
            // maxIris is also kept two pixels inside the nearest edge, so samples taken at r+2
            // stay within the image.
            val maxIris = minOf((minSide * 0.19f).toInt(), minOf(mejorX, w - 1 - mejorX, mejorY, h - 1 - mejorY) - 2)
            var mejorPos = 0
            var mejorSalto = 0f
            // When the range is too narrow the profile is skipped, mejorPos stays 0 and the edge
            // is reported as not evaluable.
            if (maxIris > minIris + 2) {
                // Fourteen angles, all within 0.40 rad of horizontal, pointing to both the left
                // and the right of the centre.
                val angulos = listOf(-0.40, -0.25, -0.10, 0.0, 0.10, 0.25, 0.40,
                    Math.PI - 0.40, Math.PI - 0.25, Math.PI - 0.10, Math.PI,
                    Math.PI + 0.10, Math.PI + 0.25, Math.PI + 0.40)
                fun ringMean(r: Int): Float {
                    var sum = 0f; var n = 0
                    angulos.forEach { ang ->
                        val px = (mejorX + cos(ang) * r).toInt()
                        val py = (mejorY + sin(ang) * r).toInt()
                        if (px in 0 until w && py in 0 until h) { sum += luma[py * w + px]; n++ }
                    }
                    // Samples outside the image are dropped, and a ring with no samples averages
                    // 0.
                    return if (n == 0) 0f else sum / n
                }
                for (r in minIris until maxIris) {
                    // A positive salto means the ring is brighter outward. The radius with the
                    // largest jump wins, and ties keep the smaller radius.
                    val salto = ringMean(r + 2) - ringMean(r - 2)
                    if (salto > mejorSalto) { mejorSalto = salto; mejorPos = r }
                }
            }
            // An edge is accepted only with a jump of at least 9 luma levels.
            val bordeEvaluable = mejorPos > 0 && mejorSalto >= 9f
            val radioIrisEstimado = if (bordeEvaluable) mejorPos / escala else 0f

            return Resultado(
                centroXNormalizado = mejorX.toFloat() / w,
                centroYNormalizado = mejorY.toFloat() / h,
                radioPupilaEstimadoPx = mejorR / escala,
                confianzaHeuristica = score,
                valido = validoHeuristico,
                explicacion = if (validoHeuristico) "Candidato de contraste dentro de la región ocular; comprobar visualmente." else "Contraste insuficiente: no se confirma un centro.",
                radioIrisCandidatoPx = radioIrisEstimado,
                contrasteBordeIris = mejorSalto,
                bordeIrisEvaluable = bordeEvaluable
            )
        } finally {
            // Only the temporary scaled copy is recycled, so the caller's bitmap stays usable.
            if (trabajo !== ojo) trabajo.recycle()
        }
    }

    private fun sinResultado(motivo: String) = Resultado(0f, 0f, 0f, 0f, false, motivo, 0f, 0f, false)
}
