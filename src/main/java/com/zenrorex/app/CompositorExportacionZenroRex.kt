/*
 * Composes each exported video frame. It turns editor elements into renderer layers, merges
 * per-element effect settings, and asks the renderer for a frame. Inside the renderer's drawing
 * callback it paints, in order: the background effects, an optional circular photo with a ring,
 * the foreground effects, the editor's own layers, timed text and an animated watermark. One Paint
 * is shared by every step, so each step resets it first. A photo bitmap loaded from a Uri is
 * cached until a different Uri arrives, and close recycles it and closes the renderer.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class CompositorExportacionZenroRex(
    private val contexto: Context,
    private val ancho: Int = 540,
    private val alto: Int = 960
) : AutoCloseable {

    /**
     * Per-export settings. With the default textoDuracionMs of 0, the text never shows, because
     * the elapsed time can never be below zero. A textoEstilo outside 0–4, such as the default -1,
     * uses textoColor.
     */
    data class Configuracion(
        val efectos: BooleanArray = BooleanArray(25),
        val intensidad: Float = 0.65f,
        val color: Int = Color.rgb(24, 214, 204),
        val fondo: Int = Color.rgb(7, 13, 24),
        val texto: String = "",
        val textoColor: Int = Color.WHITE,
        val textoEstilo: Int = -1,
        val textoX: Float = 0.5f,
        val textoY: Float = 0.7f,
        val textoInicioMs: Long = 0L,
        val textoDuracionMs: Long = 0L,
        val sello: String = "Creado con ZenroRex Studio",
        val fotoCircularUri: Uri? = null,
        val fotoCircularBitmap: Bitmap? = null
    )

    private val renderizador = RenderizadorVideoZenroRex(contexto, ancho, alto)
    private val motorVisual = MotorVisualZenroRex()
    /**
     * The bitmap cache and its key; only cargarFoto writes them, and close clears them.
     */
    private var fotoCircular: Bitmap? = null
    private var fotoCargadaUri: Uri? = null
    private val pintura = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Returns null for a null Uri and the cached bitmap for the same Uri. Otherwise it recycles
     * the old bitmap and loads a new one, turning any exception into null.
     */
    private fun cargarFoto(uri: Uri?): Bitmap? {
        if (uri == null) return null
        if (uri == fotoCargadaUri) return fotoCircular
        fotoCircular?.recycle()
        fotoCircular = null
        // The key is stored before loading, so a failed load is remembered as null and not retried
        // for the same Uri.
        fotoCargadaUri = uri
        fotoCircular = try {
            FotosVerticalesZenroRex.cargar(contexto, uri, 1000)
        } catch (e: Exception) {
            null
        }
        return fotoCircular
    }

    /**
     * Keeps list order, so the indices used as ajustesFx keys still match the elements.
     */
    fun convertirElementos(elementos: List<ElementoVideoZenroRex>): List<RenderizadorVideoZenroRex.Capa> {
        return elementos.map { elemento ->
            when (elemento) {
                is ElementoVideoZenroRex.Foto -> RenderizadorVideoZenroRex.Capa.Foto(elemento.uri, elemento.posicionMs, elemento.duracionMs)
                is ElementoVideoZenroRex.Video -> RenderizadorVideoZenroRex.Capa.Video(elemento.uri, elemento.posicionMs, elemento.duracionMs, elemento.inicioFuenteMs)
            }
        }
    }

    internal fun fotograma(
        tiempoMs: Long,
        elementos: List<ElementoVideoZenroRex>,
        configuracion: Configuracion,
        ajustesFx: Map<Int, FxExportacionZenroRex> = emptyMap(),
        dibujarCapasDelEditor: ((Canvas, Long, Int, Int) -> Unit)? = null
    ): Bitmap {
        // In Map-plus-pairs, the pairs win on equal keys. An element whose conMovimientoFoto
        // result is null keeps its entry from ajustesFx, if it has one.
        return renderizador.fotograma(
            tiempoMs,
            convertirElementos(elementos),
            ajustesFx + elementos.withIndex().mapNotNull { (indice, elemento) ->
                FxExportacionZenroRex.conMovimientoFoto(ajustesFx[indice], elemento)?.let { indice to it }
            }
        ) { canvas, tiempoEfectoMs, anchoCanvas, altoCanvas ->
            val tiempo = tiempoEfectoMs / 1000.0
            val w = anchoCanvas.toFloat()
            val h = altoCanvas.toFloat()
            val cx = w * 0.5f
            val cy = h * 0.40f
            // At 540x960 this is min(137.7, 196.8) = 137.7, centred at (270, 384).
            val radio = min(w * 0.255f, h * 0.205f)
            // Any change the drawing calls make to the flags stays in this frame's copy.
            val efectos = configuracion.efectos.copyOf()
            motorVisual.dibujarFondo(
                canvas,
                w,
                h,
                cx,
                cy,
                radio,
                tiempo,
                configuracion.intensidad,
                configuracion.color,
                efectos
            )
            FxExportacionZenroRex.dibujarEfectosClasicosFondo(canvas, w, h, tiempo, configuracion.intensidad, configuracion.color, efectos)

            if (configuracion.fotoCircularUri != null || configuracion.fotoCircularBitmap != null) {
                // A supplied bitmap takes priority over the Uri, so only the Uri path touches the
                // cache.
                val bmp = configuracion.fotoCircularBitmap ?: cargarFoto(configuracion.fotoCircularUri)
                val radioInner = radio * 0.93f
                if (bmp != null && !bmp.isRecycled) {
                    // save/restore scopes the circular clip to the photo alone.
                    canvas.save()
                    val clip = Path()
                    clip.addCircle(cx, cy, radioInner, Path.Direction.CW)
                    canvas.clipPath(clip)
                    // The larger ratio makes the bitmap cover the circle. With radioInner 128.06
                    // (diameter 256.1), a 1000x2000 bitmap scales by 0.256 to 256x512, and the
                    // clip crops the overflow.
                    val scale = max(radioInner * 2f / bmp.width, radioInner * 2f / bmp.height)
                    val outW = bmp.width * scale
                    val outH = bmp.height * scale
                    pintura.reset()
                    pintura.isAntiAlias = true
                    pintura.isFilterBitmap = true
                    canvas.drawBitmap(
                        bmp,
                        null,
                        RectF(cx - outW / 2f, cy - outH / 2f, cx + outW / 2f, cy + outH / 2f),
                        pintura
                    )
                    canvas.restore()
                }
                // The ring is drawn even when the bitmap is missing or recycled. Its stroke runs
                // from 2 to 5 as intensidad goes from 0 to 1, so it is 3.95 at 0.65, and it sits 4
                // px outside radio.
                pintura.reset()
                pintura.isAntiAlias = true
                pintura.color = configuracion.color
                pintura.style = Paint.Style.STROKE
                pintura.strokeWidth = 2f + configuracion.intensidad * 3f
                canvas.drawCircle(cx, cy, radio + 4f, pintura)
                pintura.style = Paint.Style.FILL
            }

            motorVisual.dibujarFrente(
                canvas,
                w,
                h,
                cx,
                cy,
                radio,
                tiempo,
                configuracion.intensidad,
                configuracion.color,
                efectos
            )
            FxExportacionZenroRex.dibujarEfectosClasicosFrente(canvas, w, h, tiempo, configuracion.intensidad, configuracion.color, efectos)
            // Editor layers go over all effects but under the text and the watermark.
            dibujarCapasDelEditor?.invoke(canvas, tiempoEfectoMs, anchoCanvas, altoCanvas)

            // The window is half-open: the text shows from textoInicioMs up to, but not including,
            // textoInicioMs + textoDuracionMs.
            if (configuracion.texto.isNotBlank() && tiempoEfectoMs >= configuracion.textoInicioMs &&
                tiempoEfectoMs - configuracion.textoInicioMs < configuracion.textoDuracionMs
            ) {
                dibujarTexto(canvas, w, h, configuracion)
            }

            if (configuracion.sello.isNotBlank()) {
                dibujarSelloAnimado(canvas, w, h, tiempo)
            }
        }
    }

    /** The text in its style (0-4, else the caller's colour); the editor's preview draws it too. */
    internal fun dibujarTexto(canvas: Canvas, w: Float, h: Float, configuracion: Configuracion) {
        pintura.reset()
        pintura.isAntiAlias = true
        pintura.textAlign = Paint.Align.CENTER
        pintura.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // Shorter text gets a larger base size, capped at 7.5% of the width. For "Hola" at w = 540
        // the base is 197.4, capped to 40.5. For 30 characters it is about 26.3. coerceAtLeast(1)
        // avoids a division by zero on empty text.
        val tamanoBase = 0.86f * w / configuracion.texto.length.coerceAtLeast(1) * 1.7f
        pintura.textSize = tamanoBase.coerceAtMost(w * 0.075f)
        // The clamps keep the anchor between 5% and 95% of the width and 7% and 93% of the height.
        val x = w * configuracion.textoX.coerceIn(0.05f, 0.95f)
        val y = h * configuracion.textoY.coerceIn(0.07f, 0.93f)
        when (configuracion.textoEstilo) {
            0 -> {
                pintura.color = Color.CYAN
                pintura.setShadowLayer(w * 0.025f, 0f, 0f, Color.CYAN)
            }
            1 -> {
                pintura.color = Color.YELLOW
                // Styles 1 and 3 stroke an outline first, then the shared drawText below fills
                // over it in a second colour.
                pintura.style = Paint.Style.STROKE
                pintura.strokeWidth = w * 0.008f
                canvas.drawText(configuracion.texto, x, y, pintura)
                pintura.style = Paint.Style.FILL
                pintura.color = Color.RED
            }
            2 -> {
                pintura.color = Color.rgb(255, 208, 88)
                pintura.setShadowLayer(w * 0.008f, 1f, 2f, Color.BLACK)
            }
            3 -> {
                pintura.color = Color.BLACK
                pintura.style = Paint.Style.STROKE
                pintura.strokeWidth = w * 0.008f
                canvas.drawText(configuracion.texto, x, y, pintura)
                pintura.style = Paint.Style.FILL
                pintura.color = Color.WHITE
            }
            4 -> {
                pintura.color = Color.WHITE
                pintura.setShadowLayer(w * 0.014f, w * 0.008f, w * 0.011f, Color.BLACK)
            }
            else -> {
                pintura.color = configuracion.textoColor
                pintura.setShadowLayer(5f, 1f, 2f, Color.BLACK)
            }
        }
        canvas.drawText(configuracion.texto, x, y, pintura)
        // Clears the shadow so it does not stay on the shared Paint.
        pintura.clearShadowLayer()
    }

    internal fun dibujarSelloAnimado(canvas: Canvas, w: Float, h: Float, tiempo: Double) {
        // At w = 540 the mark is 124.2 wide with a 15.12 margin, so its left edge is at 400.68 and
        // its baseline at 782.4 for h = 960.
        val marca = 0.230f * w
        val margen = 0.028f * w
        val der = w - margen - marca
        val top = h * 0.815f
        // The Paint is shared, so reset drops state left by earlier drawing.
        pintura.reset()
        pintura.isAntiAlias = true
        pintura.typeface = Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC)
        pintura.textAlign = Paint.Align.LEFT
        pintura.textSize = marca / 4.7f
        val raw = pintura.textSize
        val rawW = pintura.measureText("ZenroRex")
        // Returns before save, so no restore is needed on this path.
        if (rawW <= 0f) return

        canvas.save()
        // finally restores the canvas and drops the shader even if drawing throws.
        try {
            canvas.translate(der, top)
            // The scale makes "ZenroRex" at this size span marca. At w = 540, marca is 124.2 and
            // the text size is about 26.4.
            val scale = marca / rawW
            canvas.scale(scale, scale, 0f, 0f)
            pintura.color = Color.argb(125, 1, 14, 25)
            pintura.setShadowLayer(raw * 0.28f, raw * 0.12f, raw * 0.18f, Color.BLACK)
            // A translucent dark copy, offset down and right, drawn first as a drop shadow under
            // the gradient text.
            canvas.drawText("Sonide", raw * 0.08f, raw * 0.12f, pintura)
            pintura.clearShadowLayer()

            // The vertical gradient runs from one text size above the baseline to a quarter below
            // it, and is clamped outside that band.
            pintura.shader = LinearGradient(
                0f, -raw, 0f, raw * 0.25f,
                Color.rgb(234, 255, 255),
                Color.rgb(12, 198, 213),
                Shader.TileMode.CLAMP
            )
            pintura.alpha = 205
            canvas.drawText("Sonide", 0f, 0f, pintura)

            // La "X" salta en arco desde la "S" hasta el final de "Sonide" durante los primeros 1,7 s de cada ciclo de 8 s
            val sonideW = pintura.measureText("Sonide")
            val ciclo = 8.0
            val activo = 1.7
            // p goes from 0 to 1 over the active part of each cycle, then holds at 1. At tiempo
            // 0.85, p = 0.5; at 5.0, p = 1.
            val p = (tiempo % ciclo).let { if (it < activo) (it / activo).toFloat() else 1f }
            // Smoothstep eases the start and the end; 0.5 stays 0.5.
            val suave = p * p * (3f - 2f * p)
            val startX = pintura.measureText("S") * 0.12f
            val endX = sonideW
            val keepX = startX + (endX - startX) * suave
            // The negative sign lifts the letter upward. The lift peaks at 1.6 text sizes when
            // suave is 0.5 and returns to the baseline when suave is 1.
            val hop = -sin(suave * Math.PI).toFloat() * raw * 1.6f
            pintura.setShadowLayer(raw * 0.32f, 0f, 0f, Color.rgb(0, 245, 235))
            canvas.drawText("X", keepX, hop, pintura)
            pintura.clearShadowLayer()

            // The shader is removed so that the color set below applies to the subtitle.
            pintura.shader = null
            // The subtitle uses 42% of the base text size, in the already scaled coordinates.
            pintura.textSize = raw * 0.42f
            pintura.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            pintura.color = Color.argb(175, 226, 246, 248)
            canvas.drawText("S T U D I O", raw * 0.38f, raw * 0.72f, pintura)
        } finally {
            canvas.restore()
            pintura.shader = null
        }
    }

    /**
     * Recycles the cached bitmap and closes the renderer; a bitmap passed in through Configuracion
     * is not recycled.
     */
    override fun close() {
        fotoCircular?.recycle()
        fotoCircular = null
        renderizador.close()
    }
}
