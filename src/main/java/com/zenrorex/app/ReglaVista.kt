/*
 * Paints the timeline ruler: a dark fill, tick marks with time labels from 0 to the project
 * duration, and an orange playhead line. Positions scale the view width by time over
 * activity.duracionProyecto, and all values are read from the activity on each draw.
 */
package com.zenrorex.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Regla temporal de la línea de tiempo con marcas de tiempo y el cabezal.
 */
class ReglaVista(private val activity: EstudioSonideroActivity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.rgb(31, 45, 51)
        canvas.drawColor(paint.color)
        paint.textSize = activity.dp(11)
        paint.color = Color.rgb(165, 213, 215)
        paint.strokeWidth = activity.dp(1)

        // Milisegundos visibles: ancho del scroll frente al ancho total de la regla
        val visibleMs = activity.duracionProyecto.toDouble() * activity.scroll.width.coerceAtLeast(1) / width.coerceAtLeast(1)

        // For example, a 120000 ms project in a scroll a quarter of the ruler's width shows 30000
        // ms, so ticks fall every 5 s.
        val paso = when {
            visibleMs <= 30_000 -> 5_000L
            visibleMs <= 90_000 -> 10_000L
            visibleMs <= 180_000 -> 20_000L
            visibleMs <= 360_000 -> 30_000L
            visibleMs <= 600_000 -> 60_000L
            else -> 180_000L
        }
        var t = 0L
        while (t <= activity.duracionProyecto) {
            val xVirtual = width.toFloat() * t / activity.duracionProyecto
            // At the end xVirtual equals width, so the line is pulled in one pixel to stay
            // visible.
            val x = xVirtual.coerceAtMost(width - 1f)
            canvas.drawLine(x, height * 0.55f, x, height.toFloat(), paint)
            // Labels at the edges align inward, so text at 0 and at the exact end stays inside the
            // view.
            paint.textAlign = when {
                t == 0L -> Paint.Align.LEFT
                t == activity.duracionProyecto -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            canvas.drawText(activity.formatoTiempo(t), xVirtual.coerceIn(0f, width.toFloat()), activity.dp(14), paint)
            t += paso
        }
        val xCabezal = width * (activity.cabezalMs.toFloat() / activity.duracionProyecto)
        paint.color = Color.rgb(255, 200, 90)
        paint.strokeWidth = activity.dp(2)
        canvas.drawLine(xCabezal.coerceIn(0f, width - 1f), 0f, xCabezal.coerceIn(0f, width - 1f), height.toFloat(), paint)
    }
}
