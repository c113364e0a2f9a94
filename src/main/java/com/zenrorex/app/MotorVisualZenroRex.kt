/*
 * Paints animated layers around a circle of radius r centred at (cx, cy) on a Canvas, with
 * dibujarFondo drawing the layers behind the content and dibujarFrente those in front. Each layer
 * is switched on by one index of the BooleanArray e, and its motion comes only from the time value
 * t, so drawing the same t twice gives the same frame. Intensity is clamped to 0..1 and scales
 * alpha, and often stroke width, in nearly every layer. Both methods share one Paint that tinta
 * resets before each shape, so they should not run at the same time on different threads.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

class MotorVisualZenroRex {

    /**
     * Shared by every shape; tinta resets it first, so no setting from a previous shape carries
     * over.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * One full turn in radians, used to spread points evenly around the circle.
     */
    private val tau = 6.283185307179586

    /**
     * An index past the end counts as off, so a shorter array disables the higher layers instead
     * of throwing.
     */
    private fun activo(efectos: BooleanArray, i: Int) =
        i < efectos.size && efectos[i]

    /**
     * Resets the shared Paint, then sets color, clamped alpha, stroke or fill, width and round
     * caps; an alpha of 300 becomes 255 and a negative one becomes 0.
     */
    private fun Canvas.tinta(
        color: Int,
        alpha: Int,
        grosor: Float = 1f,
        trazo: Boolean = true
    ) {
        p.reset()
        p.isAntiAlias = true
        p.color = color
        p.alpha = alpha.coerceIn(0, 255)
        p.style = if (trazo) Paint.Style.STROKE else Paint.Style.FILL
        p.strokeWidth = grosor
        p.strokeCap = Paint.Cap.ROUND
    }

    /**
     * Skips zero or negative radii.
     */
    private fun Canvas.circulo(x: Float, y: Float, r: Float) {
        if (r > 0f) drawCircle(x, y, r, p)
    }

    /**
     * Layers are drawn in a fixed order, and each one paints over those drawn before it; w and h
     * are the canvas size.
     */
    fun dibujarFondo(
        c: Canvas,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        r: Float,
        t: Double,
        intensidad: Float,
        color: Int,
        e: BooleanArray
    ) {
        // An intensidad of 1.5 is treated as 1, and -0.2 as 0, which makes most layers fully
        // transparent.
        val f = intensidad.coerceIn(0f, 1f)

        // Six elliptical arcs of 285° grow outward and fade, each a sixth of a cycle apart; at
        // t=0, i=3 gives a=0.5, s=1.925r and alpha 65 at full intensity.
        if (activo(e, 8)) {
            for (i in 0 until 6) {
                val a = ((t * 0.22) + i / 6.0) % 1.0
                val s = r * (1.2f + a.toFloat() * 1.45f)
                c.tinta(
                    if (i % 2 == 0) color else Color.rgb(144, 93, 255),
                    (130 * (1.0 - a) * f).toInt(),
                    2f + f * 3f
                )
                // The rotation is undone by restore, so it does not leak into later layers.
                c.save()
                c.rotate((t * 18 + i * 30).toFloat(), cx, cy)
                c.drawArc(
                    RectF(
                        cx - s,
                        cy - s * 0.70f,
                        cx + s,
                        cy + s * 0.70f
                    ),
                    20f,
                    285f,
                    false,
                    p
                )
                c.restore()
            }
        }

        if (activo(e, 11)) {
            // 55 dots placed 2.39996 rad (about 137.5°) apart; (i*17%43)/43 scatters their
            // distance between 1.3r and 2.85r, e.g. i=3 gives 8/43 and about 1.59r.
            for (i in 0 until 55) {
                val ang = i * 2.39996 + (0.26 + (i % 5) * 0.03) * t
                val d = r * (1.3 + (i * 17 % 43) / 43.0 * 1.55)

                val px = cx + cos(ang).toFloat() * d.toFloat()
                // Y is squashed to 0.64 so the dots lie on an ellipse; the angular speed varies
                // with i%5.
                val py = cy + sin(ang).toFloat() * d.toFloat() * 0.64f

                c.tinta(
                    when (i % 3) {
                        0 -> Color.rgb(255, 157, 85)
                        else -> color
                    },
                    (100 * f).toInt(),
                    trazo = false
                )

                // Radii of 1.5, 2.5 or 3.5 by i%3.
                c.circulo(px, py, 1.5f + (i % 3))
            }
        }

        // Ten rounded rectangles expand from 0.3r to 3.5r half-size, thickening from width 1 to 4
        // while fading out.
        if (activo(e, 14)) {
            for (i in 0 until 10) {
                val a = ((i / 10.0) + t * 0.18) % 1.0
                val s = r * (0.3f + a.toFloat() * 3.2f)

                c.tinta(
                    if (i % 2 == 0) color else Color.rgb(175, 87, 245),
                    (120 * (1f - a) * f).toInt(),
                    1f + a.toFloat() * 3f
                )

                c.drawRoundRect(
                    RectF(
                        cx - s * 0.9f,
                        cy - s * 1.15f,
                        cx + s * 0.9f,
                        cy + s * 1.15f
                    ),
                    s * 0.17f,
                    s * 0.17f,
                    p
                )
            }
        }

        // lado mirrors the same fan of 11 curves to the left and right; av makes each control
        // point wobble by up to 0.10r.
        if (activo(e, 15)) {
            for (lado in listOf(-1f, 1f)) {
                for (i in 0 until 11) {
                    val a = i / 10f
                    val av = sin(t * 1.8 + i * 0.24).toFloat() * 0.10f

                    val path = Path().apply {
                        moveTo(
                            cx + lado * r * 0.5f,
                            cy + r * 0.22f
                        )

                        // The curve with i=0 ends at (cx ± 1.6r, cy − 0.92r) and the one with i=10
                        // at (cx ± 2.9r, cy + 0.02r).
                        quadTo(
                            cx + lado * r * (1.35f + a * 0.85f),
                            cy - r * (1.65f - a * 0.60f + av),
                            cx + lado * r * (1.6f + a * 1.3f),
                            cy - r * (0.92f - a * 0.94f)
                        )
                    }

                    c.tinta(
                        if (i % 3 == 0) Color.rgb(255, 190, 100) else color,
                        (120 * f).toInt(),
                        1.4f + f * 2f
                    )

                    c.drawPath(path, p)
                }
            }
        }

        // 24 filled tongue shapes stand on a baseline at 93% of the height; the tallest reaches
        // 19% of h, and at zero intensity alto is 0, so they collapse.
        if (activo(e, 18)) {
            for (i in 0 until 24) {
                // The centres are spaced w/24 apart, starting at w/48.
                val x = (i + 0.5f) * w / 24f
                val m = sin(t * 2.3 + i * 0.83).toFloat()
                val alto = h * (0.08f + (m + 1f) / 2f * 0.11f) * f

                val path = Path().apply {
                    moveTo(x - w / 45f, h * 0.93f)

                    quadTo(
                        x - w / 65f + m * 9f,
                        h * 0.93f - alto * 0.58f,
                        x + m * 12f,
                        h * 0.93f - alto
                    )

                    quadTo(
                        x + w / 65f,
                        h * 0.93f - alto * 0.45f,
                        x + w / 45f,
                        h * 0.93f
                    )

                    close()
                }

                c.tinta(
                    Color.rgb(
                        255,
                        if (i % 3 == 0) 172 else 52,
                        if (i % 3 == 0) 44 else 140
                    ),
                    (95 * f).toInt(),
                    trazo = false
                )

                c.drawPath(path, p)
            }
        }

        // 95 drifting dots at distances from 1.2r to about 3.18r (i%31=30); alpha is 55+115f, so
        // unlike the other layers they stay visible at zero intensity.
        if (activo(e, 19)) {
            for (i in 0 until 95) {
                val ang = i * 2.399963 + (0.07 + (i % 5) * 0.008) * t
                val d = r * (1.2 + (i % 31) / 31.0 * 2.05)

                val px = cx + cos(ang).toFloat() * d.toFloat()
                val py = cy + sin(ang).toFloat() * d.toFloat() * 0.78f

                c.tinta(
                    if (i % 4 == 0) Color.WHITE else Color.rgb(157, 114, 255),
                    (55 + (115 * f)).toInt(),
                    trazo = false
                )

                c.circulo(px, py, 0.7f + (i % 4) * 0.45f)
            }
        }

        // Four vertical sine lines of 33 points span the full height, centred at 14%, 38%, 62% and
        // 86% of the width and swaying by up to 8% of w.
        if (activo(e, 21)) {
            for (i in 0 until 4) {
                val path = Path()

                for (j in 0..32) {
                    val y = j * h / 32f

                    val x = w * (0.14f + i * 0.24f) +
                            sin(j * 0.62 + t * 3.2 + i).toFloat() * w * 0.08f

                    if (j == 0) path.moveTo(x, y)
                    else path.lineTo(x, y)
                }

                c.tinta(
                    if (i % 2 == 0) Color.CYAN else Color.MAGENTA,
                    (100 * f).toInt(),
                    1.5f + f * 2f
                )

                c.drawPath(path, p)
            }
        }

        // 22 diagonal streaks; v wraps in 0..1.35, so y runs up to 1.35h and part of each cycle
        // falls below the canvas.
        if (activo(e, 23)) {
            for (i in 0 until 22) {
                val v = ((i * 0.127) + ((i % 4) * 0.025 + 0.13) * t) % 1.35
                // (i*19%97)/97 scatters the start x, and the drift adds up to 0.432w as v grows.
                val x = (i * 19 % 97) / 97f * w + v.toFloat() * w * 0.32f
                val y = v.toFloat() * h

                c.tinta(
                    if (i % 3 == 0) Color.WHITE else color,
                    (155 * f).toInt(),
                    1.3f + (i % 3)
                )

                // Each streak runs up and to the left from its head.
                c.drawLine(
                    x,
                    y,
                    x - w * 0.075f,
                    y - h * 0.085f,
                    p
                )
            }
        }

        // Nine horizontal lines, each drawn only while sin(t*6+i*4) exceeds 0.55, so they flicker;
        // drawn last, they sit over every other background layer.
        if (activo(e, 16)) {
            for (i in 0 until 9) {
                // y stays below 0.89h; e.g. i=1 gives 0.31h, with the line ending at 0.42w.
                val y = h * ((i * 31 % 89) / 100f)
                val glitch = sin(t * 6.0 + i * 4)

                if (glitch > 0.55) {
                    c.tinta(
                        if (i % 2 == 0) Color.CYAN else Color.MAGENTA,
                        (105 * f).toInt(),
                        2f + (i % 3)
                    )

                    c.drawLine(
                        w * 0.07f,
                        y,
                        w * (0.35f + ((i * 7 % 55) / 100f)),
                        y,
                        p
                    )
                }
            }
        }
    }

    /**
     * Foreground layers, with the same parameters and the same on/off indexing as dibujarFondo.
     */
    fun dibujarFrente(
        c: Canvas,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        r: Float,
        t: Double,
        intensidad: Float,
        color: Int,
        e: BooleanArray
    ) {
        val f = intensidad.coerceIn(0f, 1f)

        // One bright line sweeps from the top to the bottom of the circle's box, about every 3.1
        // time units (1/0.32).
        if (activo(e, 9)) {
            val y =
                cy - r + ((t * 0.32) % 1.0).toFloat() * r * 2f

            c.save()
            // The clip keeps the sweep and the grid inside a 0.94r box; restore removes it
            // afterwards.
            c.clipRect(
                cx - r * 0.94f,
                cy - r * 0.94f,
                cx + r * 0.94f,
                cy + r * 0.94f
            )

            c.tinta(Color.CYAN, (95 * f).toInt(), 3f)

            c.drawLine(
                cx - r,
                y,
                cx + r,
                y,
                p
            )

            // 13 faint fixed lines r/6 apart cover cy−r to cy+r.
            for (i in 0 until 13) {
                c.tinta(color, (28 * f).toInt(), 1f)

                c.drawLine(
                    cx - r,
                    cy - r + i * r / 6f,
                    cx + r,
                    cy - r + i * r / 6f,
                    p
                )
            }

            c.restore()
        }

        // 20 small triangles sit on a ring that grows from 1.1r to 2.45r and fades as impacto goes
        // from 0 to 1; the whole ring sways by up to 0.2 rad.
        if (activo(e, 10)) {
            val impacto = (t * 0.25) % 1.0

            for (i in 0 until 20) {
                val a = i * tau / 20.0 + sin(t * 0.35) * 0.20
                val d = r * (1.1 + impacto * 1.35)

                val px = cx + cos(a).toFloat() * d.toFloat()
                val py = cy + sin(a).toFloat() * d.toFloat()

                c.tinta(
                    if (i % 3 == 0) Color.WHITE else color,
                    (170 * (1.0 - impacto) * f).toInt(),
                    1.7f
                )

                // Each triangle has arms of 10 px and 6 px at ±0.6 rad from its radial direction.
                c.drawPath(
                    Path().apply {
                        moveTo(px, py)
                        lineTo(
                            px + cos(a + 0.6).toFloat() * 10f,
                            py + sin(a + 0.6).toFloat() * 10f
                        )

                        lineTo(
                            px + cos(a - 0.6).toFloat() * 6f,
                            py + sin(a - 0.6).toFloat() * 6f
                        )

                        close()
                    },
                    p
                )
            }
        }

        // Four jagged radial paths of 8 points each, reaching from 1.04r to 1.95r, slowly rotate
        // with a jitter of 0.1 rad.
        if (activo(e, 12)) {
            for (i in 0 until 4) {
                val base = tau * i / 4.0 + t * 0.15

                val path = Path()

                for (j in 0..7) {
                    val a = base +
                            sin(t * 4.0 + j * 3 + i).toFloat() * 0.1

                    val d = r * (1.04 + j * 0.13)

                    val px = cx + cos(a).toFloat() * d.toFloat()
                    val py = cy + sin(a).toFloat() * d.toFloat()

                    if (j == 0) path.moveTo(px, py)
                    else path.lineTo(px, py)
                }

                c.tinta(
                    if (i % 2 == 0) Color.WHITE else color,
                    (165 * f).toInt(),
                    2f + f * 2f
                )

                c.drawPath(path, p)
            }
        }

        // A horizontal bar starts at cx−0.35w, and its head swings across 0.7w; at t=0, p01 is
        // 0.5, so the dot sits at cx.
        if (activo(e, 13)) {
            c.tinta(color, (140 * f).toInt(), 2f)

            val p01 = ((sin(t * 1.6) + 1.0) / 2.0).toFloat()
            val q = w * 0.35f
            val lx = cx - q
            val rx = cx + q
            val ly = h * 0.705f + 9f
            val px = lx + (rx - lx) * p01

            c.drawLine(lx, ly, px, ly, p)

            c.tinta(Color.WHITE, (190 * f).toInt(), trazo = false)
            c.circulo(px, ly, 3f)
        }

        // 52 dots burst outward from 1.08r up to between 2.33r and 2.84r, depending on i%4, fading
        // to transparent at the end of each cycle.
        if (activo(e, 20)) {
            val impacto = ((t * 0.36) % 1.0).toFloat()

            for (i in 0 until 52) {
                val ang = tau * i / 52.0 + sin(i * 2.1) * 0.18
                val d = r * (1.08f + impacto * (1.25f + (i % 4) * 0.17f)).toDouble()

                val px = cx + cos(ang).toFloat() * d.toFloat()
                val py = cy + sin(ang).toFloat() * d.toFloat()

                c.tinta(
                    if (i % 4 == 0) Color.WHITE else color,
                    (195 * (1f - impacto) * f).toInt(),
                    trazo = false
                )

                c.circulo(px, py, 1.3f + (i % 3) * 1.1f)
            }
        }

        // Eight 27° arcs spaced 45° apart rotate 14° per time unit while their radius pulses by
        // ±0.08r around 1.16r.
        if (activo(e, 22)) {
            for (i in 0 until 8) {
                val ang = (i * 45 + t * 14.0).toFloat()
                val s = r * (1.16f + sin(t * 2.0 + i).toFloat() * 0.08f)

                c.tinta(
                    Color.rgb(
                        255,
                        if (i % 2 == 0) 197 else 83,
                        if (i % 2 == 0) 56 else 59
                    ),
                    (175 * f).toInt(),
                    2f + f * 2f
                )

                c.drawArc(
                    RectF(
                        cx - s,
                        cy - s,
                        cx + s,
                        cy + s
                    ),
                    ang,
                    27f,
                    false,
                    p
                )
            }
        }

        // Three ellipses of 3.16r by 0.98r, set 60° apart, spin 18° per time unit; each
        // save/restore undoes its own rotation.
        if (activo(e, 24)) {
            for (i in 0 until 3) {
                c.save()

                c.rotate(
                    (i * 60 + t * 18).toFloat(),
                    cx,
                    cy
                )

                c.tinta(
                    if (i == 1) Color.MAGENTA else color,
                    (125 * f).toInt(),
                    1.8f + f
                )

                c.drawOval(
                    RectF(
                        cx - r * 1.58f,
                        cy - r * 0.49f,
                        cx + r * 1.58f,
                        cy + r * 0.49f
                    ),
                    p
                )

                c.restore()
            }
        }

        // Three rings a third of a cycle apart expand from 1.1r to 3.6r, thinning from 6 to 2 in
        // width and fading as they grow.
        if (activo(e, 17)) {
            for (i in 0 until 3) {
                val a = ((t * 0.42) + i / 3.0) % 1.0

                c.tinta(
                    if (i % 2 == 0) color else Color.WHITE,
                    (170 * (1.0 - a) * f).toInt(),
                    2f + (1.0 - a).toFloat() * 4f
                )

                c.circulo(
                    cx,
                    cy,
                    r * (1.1f + a.toFloat() * 2.5f)
                )
            }
        }
    }
}
