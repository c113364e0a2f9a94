/*
 * Composes one output frame per requested time from photo and video layers, drawn over a
 * background colour and then an overlay callback. Loaded photos and per-URI video decoders are
 * cached in the instance and reused across calls until close releases them. Each decoder normally
 * runs MediaCodec forward through the stream and seeks only when asked for an earlier time; if
 * codec set-up fails it fetches frames through MediaMetadataRetriever instead. Decoded YUV frames
 * become Bitmaps through NV21 and JPEG, then are rotated by the video's rotation metadata.
 */
package com.zenrorex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Compone fotogramas a partir de capas de foto y de video.
 *
 * Cada decodificador MediaCodec tiene clave estable por URI y conserva su
 * extractor y avance temporal mientras la instancia viva. Cuando el
 * renderizador se cierra, libera codecs y extractores una sola vez.
 */
class RenderizadorVideoZenroRex(
    private val contexto: Context,
    val ancho: Int = 540,
    val alto: Int = 960
    ,
    private val colorFondo: Int = Color.rgb(7, 13, 24)
) : AutoCloseable {

    /**
     * A layer is active on the half-open interval from posicionMs to posicionMs + duracionMs on
     * the output timeline.
     */
    sealed class Capa(open val posicionMs: Long, open val duracionMs: Long) {
        data class Foto(val uri: Uri, override val posicionMs: Long, override val duracionMs: Long) : Capa(posicionMs, duracionMs)
        /**
         * Source time is inicioOrigenMs + (t - posicionMs), e.g. posicionMs 2000, inicioOrigenMs
         * 500 and t 3000 read the source at 1500 ms.
         */
        data class Video(
            val uri: Uri,
            override val posicionMs: Long,
            override val duracionMs: Long,
            val inicioOrigenMs: Long = 0L
        ) : Capa(posicionMs, duracionMs)
    }

    /**
     * Failed loads are not stored, so they are retried on each frame; recycled entries are
     * reloaded by foto.
     */
    private val fotos = LinkedHashMap<Uri, Bitmap>()
    /**
     * Layers with the same URI share one decoder, so a request earlier than the previous one for
     * that URI restarts it.
     */
    private val videos = LinkedHashMap<Uri, DecodificadorSecuencial>()
    /**
     * Shared by all layers; fotograma resets alpha and colour filter after each layer.
     */
    private val pincel = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Set once by close; fotograma then fails its check.
     */
    private var cerrado = false

    init {
        // Both dimensions must be positive and even, otherwise construction throws
        // IllegalArgumentException.
        require(ancho > 0 && alto > 0)
        require(ancho % 2 == 0 && alto % 2 == 0)
    }

    /**
     * Returns a new Bitmap per call, which the caller owns; ajustesFx is keyed by the layer's
     * index in capas, and the overlay callback draws last, above every layer.
     */
    internal fun fotograma(
        tiempoMs: Long,
        capas: List<Capa>,
        ajustesFx: Map<Int, FxExportacionZenroRex> = emptyMap(),
        dibujarSuperposiciones: (Canvas, Long, Int, Int) -> Unit = { _, _, _, _ -> }
    ): Bitmap {
        check(!cerrado) { "Renderizador cerrado" }
        require(tiempoMs >= 0L)
        val salida = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(salida)
            canvas.drawColor(colorFondo)
            // Later layers paint over earlier ones; e.g. posicionMs 1000 and duracionMs 2000 draw
            // at t 2999 but are skipped at 3000, as is any layer with non-positive duration.
            capas.forEachIndexed { indice, capa ->
                if (capa.duracionMs <= 0L || tiempoMs < capa.posicionMs || tiempoMs - capa.posicionMs >= capa.duracionMs) return@forEachIndexed
                // A null image (photo that failed to load, video with no decoded frame yet) skips
                // the layer and leaves the canvas unchanged.
                val imagen = when (capa) {
                    is Capa.Foto -> foto(capa.uri)
                    is Capa.Video -> {
                        // Clamped at zero so a negative inicioOrigenMs cannot request a negative
                        // time; obtener takes microseconds, hence the factor of 1000.
                        val origen = (capa.inicioOrigenMs + tiempoMs - capa.posicionMs).coerceAtLeast(0L)
                        videos.getOrPut(capa.uri) { DecodificadorSecuencial(contexto, capa.uri) }
                            .obtener(origen * 1000L)
                    }
                } ?: return@forEachIndexed
                // The index counts skipped layers too, so keys stay aligned with capas.
                val ajuste = ajustesFx[indice]
                // Milliseconds elapsed inside the layer, used by the Fx helpers for time-based
                // transformations and alpha.
                val progreso = tiempoMs - capa.posicionMs
                // save and restore confine each layer's transformations to that layer.
                canvas.save()
                try {
                    if (ajuste != null) {
                        FxExportacionZenroRex.aplicarTransformaciones(canvas, ancho.toFloat(), alto.toFloat(), ajuste, progreso, capa.duracionMs)
                        pincel.alpha = FxExportacionZenroRex.alpha(ajuste, progreso, capa.duracionMs)
                        pincel.colorFilter = FxExportacionZenroRex.filtro(ajuste.filtro)
                    }
                    if (capa is Capa.Foto) {
                        FotosVerticalesZenroRex.dibujar(canvas, imagen, ancho.toFloat(), alto.toFloat(), pincel)
                    } else {
                        dibujarCentrada(canvas, imagen)
                    }
                } finally {
                    // Reset in finally so the next layer without adjustment draws opaque and
                    // unfiltered even after an exception.
                    canvas.restore()
                    pincel.alpha = 255
                    pincel.colorFilter = null
                }
            }
            dibujarSuperposiciones(canvas, tiempoMs, ancho, alto)
            return salida
        } catch (error: Exception) {
            // The partly drawn bitmap is recycled and the error is rethrown with the frame time
            // attached.
            salida.recycle()
            throw IllegalStateException("Error renderizando ${tiempoMs}ms: ${error.message}", error)
        }
    }

    private fun foto(uri: Uri): Bitmap? {
        // A cached, non-recycled bitmap is returned as is; otherwise the photo is loaded again
        // with 1800 passed to cargar.
        fotos[uri]?.takeIf { !it.isRecycled }?.let { return it }
        val cargada = FotosVerticalesZenroRex.cargar(contexto, uri, 1800)
        if (cargada != null) fotos[uri] = cargada
        return cargada
    }

    private fun dibujarCentrada(canvas: Canvas, imagen: Bitmap) {
        if (imagen.isRecycled || imagen.width == 0 || imagen.height == 0) return
        // Cover scaling: the larger ratio fills the frame and overflow is cropped evenly; a
        // 1920x1080 frame into 540x960 uses 0.8889, giving width 1706.7 placed from -583.3.
        val escala = maxOf(ancho / imagen.width.toFloat(), alto / imagen.height.toFloat())
        val anchoEscalado = imagen.width * escala
        val altoEscalado = imagen.height * escala
        val destino = RectF(
            (ancho - anchoEscalado) / 2f,
            (alto - altoEscalado) / 2f,
            (ancho + anchoEscalado) / 2f,
            (alto + altoEscalado) / 2f
        )
        canvas.drawBitmap(imagen, null, destino, pincel)
    }

    /**
     * Idempotent; decoders close before cached photos are recycled, and bitmaps already returned
     * by fotograma are not touched.
     */
    override fun close() {
        if (cerrado) return
        cerrado = true
        videos.values.forEach { it.close() }
        videos.clear()
        fotos.values.forEach { if (!it.isRecycled) it.recycle() }
        fotos.clear()
    }

    /**
     * Holds the last decoded frame in actual; obtener returns that same object, which stays owned
     * here and is recycled on replacement, restart or close.
     */
    private class DecodificadorSecuencial(
        private val contexto: Context,
        private val uri: Uri
    ) : AutoCloseable {
        private val info = MediaCodec.BufferInfo()
        private var extractor: MediaExtractor? = null
        private var codec: MediaCodec? = null
        private var actual: Bitmap? = null
        /**
         * Last requested time in microseconds, -1 before the first request.
         */
        private var solicitadoUs = -1L
        /**
         * Presentation time of actual, -1 when no frame is held.
         */
        private var tiempoActualUs = -1L
        private var finEntrada = false
        private var finSalida = false
        /**
         * Normalised to 0..359 by configurarCodec.
         */
        private var rotacionGrados = 0
        private var respaldo: MediaMetadataRetriever? = null
        /**
         * Fallback frames are already oriented, so orientar leaves them as they are.
         */
        private var respaldoYaOrientado = false

        init { iniciar() }

        /**
         * If the fallback's setDataSource also throws, the exception leaves the constructor and
         * reaches fotograma's wrapper.
         */
        private fun iniciar() {
            val iniciadoPorCodec = try {
                configurarCodec()
                true
            } catch (error: Exception) {
                false
            }
            if (iniciadoPorCodec) return
            // Si MediaCodec falla se recurre a MediaMetadataRetriever, que entrega fotogramas ya orientados
            cerrarCodec()
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(contexto, uri)
            respaldo = retriever
            respaldoYaOrientado = true
        }

        private fun configurarCodec() {
            // Kept in the fields at once, so cerrarCodec releases them when the set-up fails.
            val nuevoExtractor = MediaExtractor().also { extractor = it }
            // The descriptor is closed by use right after setDataSource.
            val descriptor = contexto.contentResolver.openAssetFileDescriptor(uri, "r")
                ?: error("No se puede abrir video: $uri")
            descriptor.use { nuevoExtractor.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            // The first track whose MIME starts with "video/" is decoded.
            val pista = (0 until nuevoExtractor.trackCount).firstOrNull { index ->
                nuevoExtractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: error("Archivo sin pista de video")
            nuevoExtractor.selectTrack(pista)
            val formato = nuevoExtractor.getTrackFormat(pista)
            val mime = formato.getString(MediaFormat.KEY_MIME) ?: error("Video sin formato")
            // Metadata rotation is normalised twice with mod, e.g. -90 gives 270; any failure
            // yields 0.
            rotacionGrados = try {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(contexto, uri)
                    (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0)
                        .mod(360)
                        .let { it + 360 }
                        .mod(360)
                }
            } catch (error: Exception) {
                0
            }
            // The track's KEY_ROTATION is consulted only when the metadata gave 0.
            if (rotacionGrados == 0 && formato.containsKey(MediaFormat.KEY_ROTATION))
                rotacionGrados = formato.getInteger(MediaFormat.KEY_ROTATION).mod(360).let { it + 360 }.mod(360)
            val nuevoCodec = MediaCodec.createDecoderByType(mime).also { codec = it }
            // No output surface is set, so decoded frames are read with getOutputImage.
            nuevoCodec.configure(formato, null, null, 0)
            nuevoCodec.start()
        }

        fun obtener(tiempoUs: Long): Bitmap? {
            if (respaldo != null) return obtenerRespaldo(tiempoUs)
            // A request earlier than the last one needs a seek and flush, and so does a first
            // request past the start; later requests keep decoding forward.
            if (if (solicitadoUs < 0L) tiempoUs > 0L else tiempoUs < solicitadoUs) reiniciarEn(tiempoUs)
            // Stored before decoding so the next call compares against this request.
            solicitadoUs = tiempoUs
            // Already at or past the target, or at end of stream: the held frame is returned
            // without decoding.
            if (tiempoActualUs >= tiempoUs || finSalida) return actual
            val mediaExtractor = extractor ?: return actual
            val mediaCodec = codec ?: return actual
            var iteraciones = 0
            // Each dequeue waits up to 10 000 µs and the loop is capped at 2500 passes; when the
            // cap is hit the frame held so far is returned.
            while (!finSalida && tiempoActualUs < tiempoUs && iteraciones++ < 2500) {
                if (!finEntrada) {
                    val entrada = mediaCodec.dequeueInputBuffer(10_000L)
                    if (entrada >= 0) {
                        val buffer = mediaCodec.getInputBuffer(entrada) ?: error("Buffer de video ausente")
                        buffer.clear()
                        val leido = mediaExtractor.readSampleData(buffer, 0)
                        if (leido < 0) {
                            // An empty buffer flagged END_OF_STREAM marks extractor exhaustion to
                            // the codec.
                            mediaCodec.queueInputBuffer(entrada, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            finEntrada = true
                        } else {
                            mediaCodec.queueInputBuffer(
                                entrada,
                                0,
                                leido,
                                mediaExtractor.sampleTime.coerceAtLeast(0L),
                                0
                            )
                            mediaExtractor.advance()
                        }
                    }
                }
                val salida = mediaCodec.dequeueOutputBuffer(info, 10_000L)
                // Status codes carry no frame; the loop just tries again.
                if (salida == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                    salida == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                    salida == MediaCodec.INFO_TRY_AGAIN_LATER
                ) continue
                if (salida >= 0) {
                    // Frames before the target are released without conversion; after input ends
                    // any frame is kept, so a target past the clip end shows its last frame. At 30
                    // fps a target of 1 000 000 µs skips 966 666 and keeps 1 000 000.
                    if (info.size > 0 && info.presentationTimeUs >= 0L && (info.presentationTimeUs >= tiempoUs || finEntrada)) {
                        mediaCodec.getOutputImage(salida)?.use { imagen ->
                            val nuevo = orientar(convertir(imagen))
                            actual?.recycle()
                            actual = nuevo
                        }
                        tiempoActualUs = info.presentationTimeUs
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) finSalida = true
                    // The Image is closed by use before its buffer is released, without rendering.
                    mediaCodec.releaseOutputBuffer(salida, false)
                }
            }
            return actual
        }

        private fun reiniciarEn(tiempoUs: Long) {
            val mediaExtractor = extractor ?: return
            val mediaCodec = codec ?: return
            // Seeks to the previous sync frame so decoding restarts from a keyframe; flush
            // discards buffers queued for the old position.
            mediaExtractor.seekTo(tiempoUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            mediaCodec.flush()
            finEntrada = false
            finSalida = false
            // Clearing the time and frame makes obtener decode forward to the new target.
            tiempoActualUs = -1L
            actual?.recycle()
            actual = null
        }

        private fun obtenerRespaldo(tiempoUs: Long): Bitmap? {
            // Requests within 100 ms of the last fetched time reuse the frame, e.g. 2 080 000 µs
            // after 2 000 000 µs.
            if (tiempoActualUs >= 0L && kotlin.math.abs(tiempoUs - tiempoActualUs) < 100_000L) return actual
            val imagen = respaldo
                ?.getFrameAtTime(tiempoUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            if (imagen != null) {
                actual?.recycle()
                actual = imagen
                tiempoActualUs = tiempoUs
            }
            return actual
        }

        private fun orientar(original: Bitmap): Bitmap {
            // A portrait frame with 90 or 270 degrees is treated as already rotated and is
            // returned unchanged.
            if (rotacionGrados == 0 || respaldoYaOrientado ||
                ((rotacionGrados == 90 || rotacionGrados == 270) && original.height > original.width)) return original
            val matriz = Matrix().apply { postRotate(rotacionGrados.toFloat()) }
            val salida = try {
                Bitmap.createBitmap(original, 0, 0, original.width, original.height, matriz, true)
            } catch (error: Exception) {
                original.recycle()
                throw error
            }
            // createBitmap can return its input, so the original is recycled only when a new
            // bitmap was made; on failure it is recycled before rethrowing.
            if (salida !== original) original.recycle()
            return salida
        }

        // Copia el YUV_420_888 recortado a NV21 y lo pasa por JPEG para obtener un Bitmap
        private fun convertir(image: Image): Bitmap {
            check(image.format == ImageFormat.YUV_420_888) { "Formato YUV no compatible: ${image.format}" }
            val recorte = image.cropRect
            val anchoImagen = recorte.width()
            val altoImagen = recorte.height()
            // Full-size Y followed by interleaved chroma at quarter resolution: 540x960 needs 777
            // 600 bytes.
            val nv21 = ByteArray(anchoImagen * altoImagen * 3 / 2)
            var salida = 0
            val planes = image.planes
            for (fila in 0 until altoImagen) {
                val plane = planes[0]
                val buffer = plane.buffer
                // rowStride and pixelStride locate each sample despite row padding or interleaved
                // planes.
                var posicion = (recorte.top + fila) * plane.rowStride + recorte.left * plane.pixelStride
                repeat(anchoImagen) {
                    nv21[salida++] = buffer.get(posicion)
                    posicion += plane.pixelStride
                }
            }
            val w2 = anchoImagen / 2
            val h2 = altoImagen / 2
            for (fila in 0 until h2) {
                for (columna in 0 until w2) {
                    // NV21 stores V before U; in YUV_420_888 plane 2 is V and plane 1 is U.
                    for (indice in intArrayOf(2, 1)) {
                        val plane = planes[indice]
                        // Chroma planes are subsampled by two, so the crop origin is halved as
                        // well.
                        val posicion = (recorte.top / 2 + fila) * plane.rowStride +
                            (recorte.left / 2 + columna) * plane.pixelStride
                        nv21[salida++] = plane.buffer.get(posicion)
                    }
                }
            }
            val ycbcr = YuvImage(
                nv21,
                ImageFormat.NV21,
                anchoImagen,
                altoImagen,
                null
            )
            val jpeg = ByteArrayOutputStream()
            // Compresses the whole NV21 frame to JPEG at quality 85, which is lossy, and check
            // throws if compression reports failure.
            check(
                ycbcr.compressToJpeg(
                    Rect(0, 0, anchoImagen, altoImagen),
                    85,
                    jpeg
                )
            )
            return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
                ?: error("No se pudo convertir el fotograma YUV")
        }

        /**
         * Each release is guarded so one failure does not skip the others; nulled fields make
         * later codec paths return early.
         */
        private fun cerrarCodec() {
            try { codec?.stop() } catch (error: Exception) { }
            try { codec?.release() } catch (error: Exception) { }
            try { extractor?.release() } catch (error: Exception) { }
            codec = null
            extractor = null
        }

        /**
         * Releases codec, extractor and fallback retriever, then recycles the held frame.
         */
        override fun close() {
            cerrarCodec()
            try { respaldo?.release() } catch (error: Exception) { }
            respaldo = null
            actual?.recycle()
            actual = null
        }
    }
}
