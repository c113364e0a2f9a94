/*
 * A Handler task that advances the popup's fragment test about every 33 ms. Each tick it estimates
 * the playback time and turns it into a clip-local time, which it shares through tiempoLocal. It
 * then redraws the preview and the effects layer, and for video clips it keeps the muted popup
 * player at the same spot. The Ref holders are shared with the popup listeners, so any flag they
 * set is seen on the next tick.
 */
package com.zenrorex.app

import android.media.MediaPlayer
import android.os.Handler
import android.os.SystemClock
import android.view.TextureView
import android.widget.Button
import kotlin.jvm.internal.Ref

// Avanza la prueba del fragmento siguiendo el audio y sincroniza el video del popup.
class AvancePruebaPopupFx internal constructor(
    private val probando: Ref.BooleanRef,
    private val activity: EditorVideoZenroRexActivity,
    private val inicioPruebaReloj: Ref.LongRef,
    private val inicioPruebaAudio: Ref.LongRef,
    private val tiempoLocal: Ref.LongRef,
    private val clip: ElementoVideoZenroRex,
    private val previo: PrevioPopupFx,
    private val capaEfectosPopup: CapaEfectosPopupFx,
    private val esVideo: Boolean,
    private val reproductorPopup: Ref.ObjectRef<MediaPlayer?>,
    private val texturaPopup: TextureView,
    private val temporal: EditorVideoZenroRexActivity.FxClip,
    private val popupPreparado: Ref.BooleanRef,
    private val popupIniciado: Ref.BooleanRef,
    private val botonProbar: Button,
    private val reloj: Handler
) : Runnable {
    override fun run() {
        // Once probando is false, the task neither runs nor reposts itself, and that is how the
        // loop ends.
        if (probando.element) {
            var audioMs: Long? = null
            if (!activity.mezclaDirecta) {
                try {
                    if (activity.reproductor != null) audioMs =
                        activity.reproductor!!.getCurrentPosition().toLong()
                } catch (_: Exception) {
                }
            } else audioMs = activity.tiempoVistaMs
            val relojMs =
                SystemClock.elapsedRealtime() - inicioPruebaReloj.element
            // The wall-clock estimate is the audio time at test start plus the elapsed time, e.g.
            // 10000 + 500 = 10500. The audio reading is used only while playing and only when it
            // is within 900 ms of that estimate. So a reading of 10480 is used, but 12000 or a
            // failed read falls back to 10500.
            val esperado = inicioPruebaAudio.element + Math.max(0L, relojMs)
            val actual = if (activity.reproduciendo && audioMs != null && Math.abs(
                    audioMs - esperado
                ) < 900
            ) audioMs else esperado
            // Converts to clip-local time, clamped to the clip: with posicionMs 10000 and
            // duracionMs 4000, 10500 gives 500 and 15000 gives 4000.
            tiempoLocal.element = (actual - clip.posicionMs)
                .coerceIn(0L, clip.duracionMs)
            previo.invalidate()
            capaEfectosPopup.invalidate()
            if (esVideo) {
                val p: MediaPlayer? =
                    reproductorPopup.element
                if (p != null) {
                    try {
                        val pruebaDur = clip.duracionMs
                        texturaPopup.setAlpha(
                            activity.alphaFx(
                                temporal,
                                tiempoLocal.element,
                                pruebaDur
                            )
                                .toFloat() / 255f
                        )
                        activity.transformarTextura(texturaPopup, temporal, tiempoLocal.element, pruebaDur)
                        if (popupPreparado.element) {
                            val target: Int =
                                ((clip as ElementoVideoZenroRex.Video)
                                    .inicioFuenteMs + tiempoLocal.element).toInt()
                            if (!p.isPlaying()) p.start()
                            // Seeks only when the popup drifts more than 1200 ms from the target,
                            // so small per-tick jitter does not cause a seek every 33 ms.
                            if (Math.abs(p.getCurrentPosition() - target) > 1200) p.seekTo(target)
                        }
                        activity.aplicarFiltroVideoPopup(texturaPopup, temporal.filtro)
                    } catch (_: Exception) {
                    }
                }
            }
            // The test ends when the clip-local time reaches the clip's end or playback stops;
            // otherwise the task reschedules itself at roughly 30 ticks per second.
            if (tiempoLocal.element < clip.duracionMs && activity.reproduciendo) {
                reloj.postDelayed(this, 33)
            } else {
                probando.element = false
                // Al terminar por sí solo, pone también en pausa el audio.
                if (activity.reproduciendo) activity.alternarReproduccion()
                try {
                    if (reproductorPopup.element != null) reproductorPopup.element!!.pause()
                } catch (_: Exception) {
                }
                popupIniciado.element = false
                botonProbar.setText("▶ PROBAR FRAGMENTO")
            }
        }
    }
}
