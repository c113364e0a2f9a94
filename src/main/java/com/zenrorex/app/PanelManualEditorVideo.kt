/*
 * A horizontal scroller for the manual timeline that takes over touches on its top dp(38) ruler
 * strip. A drag past the touch slop zooms the timeline around the point first touched, and a short
 * tap moves the playhead there. Touches below the ruler go to normal scrolling.
 */
package com.zenrorex.app

import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.HorizontalScrollView
import kotlin.math.abs
import kotlin.math.exp

class PanelManualEditorVideo internal constructor(
    private val activity: EditorVideoZenroRexActivity
) : HorizontalScrollView(
    activity
) {
    private val umbral: Int
    private var tocandoRegla = false
    private var arrastrandoZoom = false
    private var xInicial = 0f
    private var zoomInicial = 1f
    /**
     * The timeline fraction (0..1) under the finger at touch-down, measured after skipping the
     * dp(96) left margin; it stays fixed for the whole zoom drag.
     */
    private var fraccionAncla = 0.0

    init {
        umbral = ViewConfiguration.get(context).scaledTouchSlop
    }

    // Gesto de zoom sólo en la regla y con ARRASTRE real. Un toque corto mueve el cabezal.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tocandoRegla = ev.y <= activity.dp(38)
                if (tocandoRegla) {
                    xInicial = ev.x
                    zoomInicial = activity.zoomTiempo
                    // Floored at 1 so the division below can never be by zero.
                    val anchoActual = (activity.anchoBaseTiempo * activity.zoomTiempo).coerceAtLeast(1f)
                    fraccionAncla =
                        ((scrollX + ev.x - activity.dp(96)) / anchoActual).toDouble().coerceIn(0.0, 1.0)
                    arrastrandoZoom = false
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (tocandoRegla) {
                    val dx = ev.x - xInicial
                    if (abs(dx) > umbral) arrastrandoZoom = true
                    if (arrastrandoZoom) {
                        // Zoom is exponential: dragging right by dp(110) multiplies the starting
                        // zoom by e (about 2.72), and the same distance left divides it by e. The
                        // result is clamped to 1..30.
                        val nuevo = (zoomInicial * exp(dx / activity.dp(110))).coerceIn(1f, 30f)
                        // Changes under 0.002 are skipped so tiny moves do not rebuild the tracks.
                        if (abs(nuevo - activity.zoomTiempo) > .002f) {
                            activity.zoomTiempo = nuevo
                            activity.siguiendoCabezal = false
                            activity.actualizarPistasManual()
                            val ancho = (activity.anchoBaseTiempo * activity.zoomTiempo).toInt()
                            // Scrolls so the anchored fraction stays under the finger, clamped
                            // between 0 and the last valid scroll position.
                            val destino = (fraccionAncla * ancho + activity.dp(96) - ev.x).toInt()
                            val maximo = (ancho + activity.dp(96) - width).toInt().coerceAtLeast(0)
                            scrollTo(destino.coerceIn(0, maximo), 0)
                        }
                    }
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (tocandoRegla) {
                    if (!arrastrandoZoom) {
                        val anchoActual = (activity.anchoBaseTiempo * activity.zoomTiempo).coerceAtLeast(1f)
                        val frac =
                            ((scrollX + ev.x - activity.dp(96)) / anchoActual).coerceIn(0f, 1f)
                        // The tap's fraction of the timeline width is multiplied by the total
                        // duration, e.g. 0.25 of 60000 ms places the playhead at 15000.
                        activity.posicionarCabezal((frac * activity.duracionActual()).toLong())
                    }
                    tocandoRegla = false
                    return true
                }
            }

            MotionEvent.ACTION_CANCEL -> if (tocandoRegla) {
                tocandoRegla = false
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
