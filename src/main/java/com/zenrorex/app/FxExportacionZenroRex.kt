/*
 * Computes per-frame export effects: a fade alpha, canvas transforms for motion and for entry and
 * exit transitions, an optional color filter, and decorative drawings behind and in front of the
 * content. The data class only holds effect indices and a transition length, and the companion
 * functions read it together with a frame's local time and the clip duration. Both alpha and
 * aplicarTransformaciones use the same window t, which is the transition length capped at half the
 * duration and kept at least 1, so a fade and its transform start and end together.
 * aplicarTransformaciones changes the canvas matrix without saving it, so a caller that needs the
 * old matrix must save before and restore after.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Efectos de vídeo (entrada, movimiento, salida y filtro de color) que se aplican al exportar. */
internal data class FxExportacionZenroRex(
    val entrada: Int = 0,
    val movimiento: Int = 0,
    val salida: Int = 0,
    val filtro: Int = 0,
    val transicionMs: Long = 600L,
) {
    companion object {
        /** A photo's own motion (MovimientoFoto) moves it while its effects choose no movement. */
        fun conMovimientoFoto(fx: FxExportacionZenroRex?, elemento: ElementoVideoZenroRex): FxExportacionZenroRex? {
            // Only a Foto whose motion is ZOOM_SUAVE or DESPLAZAMIENTO_SUAVE maps to a movement
            // index. Any other element or motion returns fx unchanged, and that result may be
            // null.
            val movimiento = when ((elemento as? ElementoVideoZenroRex.Foto)?.movimiento) {
                MovimientoFoto.ZOOM_SUAVE -> 1
                MovimientoFoto.DESPLAZAMIENTO_SUAVE -> 3
                else -> return fx
            }
            // An explicit non-zero movement keeps priority. With a null fx, a default instance is
            // created so that the photo's motion still applies.
            return if ((fx?.movimiento ?: 0) == 0) (fx ?: FxExportacionZenroRex()).copy(movimiento = movimiento) else fx
        }

        fun alpha(fx: FxExportacionZenroRex, local: Long, duracion: Long): Int {
            // For example, transicionMs 600 and duracion 1000 give t = 500, while duracion 0 gives
            // t = 1, which avoids dividing by zero.
            val t = fx.transicionMs.coerceAtMost(duracion / 2L).coerceAtLeast(1L)
            var a = 1f
            // The fade-in ramps from 0 at local 0 to 1 at t, so local 250 with t 500 gives 0.5, or
            // 127. Using minOf lets an overlapping fade-out lower the alpha further.
            if (fx.entrada != 0 && local < t) a = minOf(a, local.coerceAtLeast(0L) / t.toFloat())
            // The fade-out mirrors the fade-in: at local = duracion - 100 with t 500, a = 0.2,
            // which gives 51.
            if (fx.salida != 0 && local > duracion - t) a = minOf(a, (duracion - local).coerceAtLeast(0L) / t.toFloat())
            return (a.coerceIn(0f, 1f) * 255f).toInt()
        }

        fun aplicarTransformaciones(
            c: Canvas,
            w: Float,
            h: Float,
            fx: FxExportacionZenroRex,
            local: Long,
            duracion: Long,
        ) {
            // p is the clamped progress across the whole clip, and flooring duracion at 1 avoids
            // dividing by zero.
            val p = (local.toFloat() / duracion.coerceAtLeast(1L)).coerceIn(0f, 1f)
            val cx = w / 2f
            val cy = h / 2f
            when (fx.movimiento) {
                // Zooms in from 1.0 to 1.18 about the center, while index 2 plays the same zoom in
                // reverse.
                1 -> c.scale(1f + p * .18f, 1f + p * .18f, cx, cy)
                2 -> c.scale(1.18f - p * .18f, 1.18f - p * .18f, cx, cy)
                3 -> {
                    c.scale(1.14f, 1.14f, cx, cy)
                    // The translate comes after the scale, so the offset moves from +7% to -7% of
                    // w in pre-scale units and the content drifts left. Indices 4 to 6 mirror this
                    // rightward, upward and downward.
                    c.translate(w * (.07f - p * .14f), 0f)
                }
                4 -> {
                    c.scale(1.14f, 1.14f, cx, cy)
                    c.translate(w * (-.07f + p * .14f), 0f)
                }
                5 -> {
                    c.scale(1.14f, 1.14f, cx, cy)
                    c.translate(0f, h * (.07f - p * .14f))
                }
                6 -> {
                    c.scale(1.14f, 1.14f, cx, cy)
                    c.translate(0f, h * (-.07f + p * .14f))
                }
                7 -> {
                    c.scale(1.15f, 1.15f, cx, cy)
                    // Drifts diagonally from +6% to -6% of both w and h.
                    c.translate(w * (.06f - p * .12f), h * (.06f - p * .12f))
                }
                8 -> {
                    c.scale(1.09f, 1.09f, cx, cy)
                    // Sways the rotation from -3 to +3 degrees about the center.
                    c.rotate(-3f + p * 6f, cx, cy)
                }
            }

            // La transición de entrada tiene prioridad sobre la de salida
            val t = fx.transicionMs.coerceAtMost(duracion / 2L).coerceAtLeast(1L)
            val tipoDinamico: Int
            val q: Float
            when {
                // The window check also requires a non-zero type, so a frame inside the entry
                // window with entrada 0 can still reach the exit branch.
                local < t && fx.entrada != 0 -> {
                    tipoDinamico = fx.entrada
                    q = (local.toFloat() / t).coerceIn(0f, 1f)
                }
                local > duracion - t && fx.salida != 0 -> {
                    tipoDinamico = fx.salida
                    // q falls from 1 to 0 during the exit, so each formula below plays in reverse.
                    q = ((duracion - local).toFloat() / t).coerceIn(0f, 1f)
                }
                else -> return
            }
            // Only types 2, 3 and 5 transform the canvas, while any non-zero type still fades
            // through alpha().
            when (tipoDinamico) {
                // Grows from 0.82 to full size.
                2 -> c.scale(.82f + q * .18f, .82f + q * .18f, cx, cy)
                // At q 0 the content is shifted a full width to the right, so it slides in, or
                // slides out on exit.
                3 -> c.translate(w * (1f - q), 0f)
                // Settles from 1.08 down to 1.0.
                5 -> c.scale(1.08f - q * .08f, 1.08f - q * .08f, cx, cy)
            }
        }

        /**
         * Returns null for 0 or any unknown index, meaning no filter is applied.
         */
        fun filtro(indice: Int): ColorFilter? {
            val m = ColorMatrix()
            when (indice) {
                1 -> m.setSaturation(0f)
                // Uses a fixed matrix that mixes red, green and blue into each channel, while the
                // alpha row is identity.
                2 -> m.set(floatArrayOf(
                    .393f, .769f, .189f, 0f, 0f,
                    .349f, .686f, .168f, 0f, 0f,
                    .272f, .534f, .131f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ))
                // Boosts saturation, and index 3 is stronger than index 4.
                3 -> m.setSaturation(1.85f)
                4 -> m.setSaturation(1.45f)
                else -> return null
            }
            return ColorMatrixColorFilter(m)
        }

        fun dibujarEfectosClasicosFondo(
            c: Canvas,
            w: Float,
            h: Float,
            t: Double,
            fuerza: Float,
            color: Int,
            e: BooleanArray,
        ) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Arrays with fewer than eight flags draw nothing.
            if (e.size < 8) return
            // Draws seven lines from alternating top edges (x 0 or w) to a point that swings with
            // sin. Their alpha is 28 at fuerza 0 and 83 at fuerza 1.
            if (e[5]) repeat(7) { i ->
                val ox = w * .5f + sin(t * .20 + i * .72).toFloat() * w * .55f
                paint.color = color
                paint.alpha = (28 + 55 * fuerza).toInt().coerceIn(0, 255)
                paint.strokeWidth = 2f + 3f * fuerza
                c.drawLine(w * (i % 2), h * .06f, ox, h * .86f, paint)
            }
            // Draws three waves at 22%, 41% and 60% of h, each made of 71 points spanning the
            // width. Their amplitude is 2.5% of h times fuerza.
            if (e[2]) repeat(3) { ring ->
                val path = Path()
                val base = h * (.22f + ring * .19f)
                repeat(71) { i ->
                    val x = i * w / 70f
                    val y = base + sin(t * 2.3 + i * .23 + ring).toFloat() * h * .025f * fuerza
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f + 2f * fuerza
                paint.color = color
                paint.alpha = 90
                c.drawPath(path, paint)
                // Resets the style to FILL so the particles below are drawn filled.
                paint.style = Paint.Style.FILL
            }
            // Draws 44 particles scattered by modular arithmetic (for example, i 0 sits at x =
            // 17w/101). Each rises with t and wraps through % 1.0, with speed set by i % 5. They
            // use a fixed RGB color rather than the color parameter.
            if (e[6]) repeat(44) { i ->
                val x = w * ((i * 73 + 17) % 101) / 101f
                val y = h * (1.0 - ((((i * 47) % 101) / 101.0) + t * (.009 + (i % 5) * .003)) % 1.0).toFloat()
                paint.color = Color.argb(
                    (55 + 110 * fuerza * abs(sin(t + i))).toInt().coerceIn(0, 255),
                    255,
                    211,
                    132,
                )
                c.drawCircle(x, y, .8f + (i % 3) * .7f, paint)
            }
        }

        fun dibujarEfectosClasicosFrente(
            c: Canvas,
            w: Float,
            h: Float,
            t: Double,
            fuerza: Float,
            color: Int,
            e: BooleanArray,
        ) {
            if (e.size < 8) return
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val cx = w * .5f
            val cy = h * .40f
            // The dial is centered at 40% of the height, and its radius is the smaller of 25.5% of
            // w and 20.5% of h.
            val r = min(w * .255f, h * .205f)
            // Draws six alternating rings from 0.99r to 1.14r plus a line that turns 24 degrees
            // per unit of t. save and restore keep that rotation from affecting later drawing.
            if (e[7]) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.4f
                repeat(6) { i ->
                    paint.color = if (i % 2 == 0) Color.argb(110, 120, 170, 185) else Color.argb(85, 220, 220, 220)
                    c.drawCircle(cx, cy, r * (.99f + i * .03f), paint)
                }
                c.save()
                c.rotate(((24.0 * t) % 360.0).toFloat(), cx, cy)
                paint.color = color
                paint.strokeWidth = 3f
                c.drawLine(cx - r * 1.08f, cy, cx + r * 1.08f, cy, paint)
                c.restore()
            }
            // Draws 64 radial ticks that start 9 px outside r and are 6 to 6 + 18·fuerza long.
            if (e[0]) repeat(64) { i ->
                val a = Math.PI * 2.0 * i / 64.0
                val energia = (6.0 + 18f * fuerza * abs(sin(t * 4.0 + i * .83))).toFloat()
                paint.color = color
                paint.strokeWidth = 2.4f
                c.drawLine(
                    cx + cos(a).toFloat() * (r + 9f),
                    cy + sin(a).toFloat() * (r + 9f),
                    cx + cos(a).toFloat() * (r + 9f + energia),
                    cy + sin(a).toFloat() * (r + 9f + energia),
                    paint,
                )
            }
            // Draws 42 bars across 84% of the width from an 8% margin, each filling 55% of its
            // slot. They sit on a baseline at 89% of h, and each height is 1.2% of h plus up to
            // 9%·fuerza.
            if (e[1]) {
                val y0 = h * .89f
                val wBarra = w * .84f / 42f
                repeat(42) { i ->
                    val hBarra = h * (.012f + .09f * fuerza * abs(sin(t * 5.0 + i * .72) * sin(t * 1.8 + i * .27)).toFloat())
                    paint.color = color
                    paint.style = Paint.Style.FILL
                    c.drawRoundRect(RectF(w * .08f + i * wBarra, y0 - hBarra, w * .08f + i * wBarra + wBarra * .55f, y0), 2f, 2f, paint)
                }
            }
        }
    }
}
