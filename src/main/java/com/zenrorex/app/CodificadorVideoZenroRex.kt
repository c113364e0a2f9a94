/*
 * Encodes a series of Bitmaps and interleaved 16-bit stereo PCM into an MP4 file, with H.264 video
 * and AAC audio. iniciar creates the muxer, both encoders and an EGL context that draws onto the
 * video encoder's input Surface. escribirFotograma then uploads each bitmap as a texture, draws it
 * over the whole frame and stamps it with its time, and escribirAudioPcm feeds PCM into the AAC
 * encoder. After each input, both encoders are drained; encoded samples wait in per-track queues
 * until both tracks exist, and then the muxer starts and writes them. Calls must go iniciar, then
 * the writes, then finalizar or cancelar, and an instance cannot be started twice.
 */
package com.zenrorex.app

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CodificadorVideoZenroRex(
    private val destino: File,
    private val ancho: Int = 540,
    private val alto: Int = 960,
    private val fps: Int = 24,
    private val bitrateVideo: Int = 1_100_000,
    private val bitrateAudio: Int = 128_000,
) {
    /**
     * Holds a private copy of one encoded sample, because the codec buffer it came from is handed
     * back before the muxer may be ready to write it.
     */
    private data class Muestra(val datos: ByteArray, val pts: Long, val flags: Int)

    /**
     * Audio format is fixed at 44.1 kHz stereo, so callers must supply interleaved left/right
     * shorts at that rate.
     */
    private val frecuencia = 44_100
    private val canales = 2
    private var video: MediaCodec? = null
    private var audio: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var superficie: Surface? = null
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var programa = 0
    private var textura = 0
    /**
     * Each track index stays -1 until its encoder reports an output format and addTrack assigns an
     * index.
     */
    private var pistaVideo = -1
    private var pistaAudio = -1
    private var muxerIniciado = false
    // A failed MediaMuxer.stop leaves the MP4 without its index; finalizar reports it.
    private var errorCierreMuxer: Exception? = null
    private var iniciado = false
    private var cerrado = false
    /**
     * Set once the matching encoder emits a buffer flagged end-of-stream; this stops that
     * encoder's drain loop.
     */
    private var videoFin = false
    private var audioFin = false
    /**
     * Counts stereo frames queued to AAC and is the only source of audio timestamps: 44_100 frames
     * gives 1_000_000 µs.
     */
    private var framesAudio = 0L
    /**
     * Last frame time accepted from the caller; ultimoAudioUs instead holds the last audio time
     * actually written to the muxer.
     */
    private var ultimoVideoUs = -1L
    private var ultimoAudioUs = -1L
    /**
     * One BufferInfo per encoder, reused by every dequeueOutputBuffer call.
     */
    private val infoVideo = MediaCodec.BufferInfo()
    private val infoAudio = MediaCodec.BufferInfo()
    private val pendientesVideo = mutableListOf<Muestra>()
    private val pendientesAudio = mutableListOf<Muestra>()
    private var ultimoVideoEscritoUs = -1L

    init {
        // Rejects zero, negative and odd dimensions before any codec is created.
        require(ancho > 0 && alto > 0 && ancho % 2 == 0 && alto % 2 == 0)
        require(fps in 1..60)
        require(bitrateVideo > 0 && bitrateAudio > 0)
    }

    @Synchronized
    fun iniciar() {
        // Single use: after a failed start or any close, cerrado stays true, so a new instance is
        // needed.
        if (iniciado || cerrado) error("El codificador ya se utilizó")
        try {
            // The mkdirs result is ignored; if the folder still cannot be created, the MediaMuxer
            // constructor throws and the catch below cancels.
            destino.parentFile?.mkdirs()
            muxer = MediaMuxer(destino.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // With the surface colour format, frames reach the encoder through createInputSurface,
            // which must be called after configure and before start.
            video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ancho, alto).apply {
                        setInteger(
                            MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                        )
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrateVideo)
                        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                        // Requests a key frame every 2 seconds.
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                    },
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
                superficie = createInputSurface()
                start()
            }
            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(
                    MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        frecuencia,
                        canales,
                    ).apply {
                        setInteger(
                            MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                        )
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrateAudio)
                        // 16_384 bytes holds at most 4_096 stereo 16-bit frames, which is why
                        // escribirAudioPcm splits its input by the space left in each buffer.
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
                    },
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE,
                )
                start()
            }
            // prepararEgl leaves the context current; it is unbound here so that each
            // escribirFotograma binds it again on whatever thread calls it.
            prepararEgl()
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
            iniciado = true
        } catch (e: Exception) {
            // Releases whatever was already created and deletes the partial file before the error
            // is rethrown.
            cancelar()
            throw IllegalStateException("No se pudo iniciar MP4: ${e.message}", e)
        }
    }

    @Synchronized
    fun escribirFotograma(bitmap: Bitmap, tiempoUs: Long) {
        // Frame times must be non-negative and strictly increasing, so two frames can never share
        // a timestamp.
        verificar(); require(!videoFin && tiempoUs >= 0 && tiempoUs > ultimoVideoUs)
        require(!bitmap.isRecycled) { "Fotograma reciclado" }
        try {
            check(
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            ) { "No se pudo activar EGL para el fotograma" }
            GLES20.glViewport(0, 0, ancho, alto)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(programa)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textura)
            // Uploads the bitmap at its own size; the quad stretches it to ancho by alto.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            // Cada vértice: posición (x, y) seguida de coordenada de textura (u, v)
            val datos = floatArrayOf(
                -1f, -1f, 0f, 1f,
                1f, -1f, 1f, 1f,
                -1f, 1f, 0f, 0f,
                1f, 1f, 1f, 0f,
            )
            // glVertexAttribPointer with a client-side array needs a direct buffer in native byte
            // order; the 16-byte stride skips the 4 floats of each vertex.
            val vertices = ByteBuffer.allocateDirect(datos.size * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(datos).apply { position(0) }
            val pos = GLES20.glGetAttribLocation(programa, "aPos")
            val uv = GLES20.glGetAttribLocation(programa, "aUv")
            GLES20.glEnableVertexAttribArray(pos)
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, vertices)
            // Moving to float 2 makes the second pointer start at the first u, v pair. The v
            // values run from 1 at the bottom to 0 at the top, so bitmap row 0 ends up at the top
            // of the frame.
            vertices.position(2)
            GLES20.glEnableVertexAttribArray(uv)
            GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, vertices)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programa, "uTex"), 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(pos); GLES20.glDisableVertexAttribArray(uv)
            GLES20.glFinish(); check(GLES20.glGetError() == GLES20.GL_NO_ERROR) { "Error OpenGL al dibujar" }
            // The presentation time is given in nanoseconds, so 41_667 µs becomes 41_667_000 ns.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, tiempoUs * 1_000L)
            check(EGL14.eglSwapBuffers(eglDisplay, eglSurface)) { "No se pudo enviar el fotograma" }
            ultimoVideoUs = tiempoUs
            // Draining after every frame keeps encoder output from piling up and blocking further
            // input.
            drenarVideo(false); drenarAudio(false)
        } catch (e: Exception) {
            // Unlike iniciar and finalizar, this path does not call cancelar, so the caller
            // decides whether to cancel.
            throw IllegalStateException("Error al codificar fotograma: ${e.message}", e)
        } finally {
            // Runs even on failure, so the context is never left bound to the calling thread.
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            )
        }
    }

    @Synchronized
    fun escribirAudioPcm(muestras: ShortArray, frames: Int) {
        // frames counts stereo pairs, so muestras must hold at least frames * 2 shorts; frames = 0
        // queues nothing.
        verificar(); require(!audioFin && frames >= 0 && frames * canales <= muestras.size)
        val codec = checkNotNull(audio) { "AAC no inicializado" }
        var procesados = 0
        while (procesados < frames) {
            // Waits up to 10 ms for input space; when none is free, both encoders are drained to
            // make room and the loop tries again.
            val entrada = codec.dequeueInputBuffer(10_000)
            if (entrada < 0) {
                drenarAudio(false)
                drenarVideo(false)
                continue
            }
            val buffer = checkNotNull(codec.getInputBuffer(entrada)) { "Buffer AAC ausente" }
            buffer.clear()
            // Each chunk is the smaller of what is left and what fits: with a 16_384-byte buffer,
            // 10_000 frames go in as 4_096, 4_096 and 1_808.
            val cantidad = minOf(frames - procesados, buffer.remaining() / (2 * canales))
            check(cantidad > 0) { "Buffer AAC insuficiente" }
            // Writing through a short view leaves the byte buffer's own position at 0, so the byte
            // size is passed to queueInputBuffer explicitly.
            buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .put(muestras, procesados * canales, cantidad * canales)
            // The timestamp is taken before framesAudio grows; at frame 4_096 it is 4_096_000_000
            // / 44_100 = 92_879 µs after integer division.
            codec.queueInputBuffer(
                entrada,
                0,
                cantidad * canales * 2,
                framesAudio * 1_000_000L / frecuencia,
                0,
            )
            framesAudio += cantidad
            procesados += cantidad
            drenarAudio(false)
            drenarVideo(false)
        }
    }

    @Synchronized
    fun finalizar() {
        verificar()
        try {
            // The Surface-fed encoder gets end-of-stream through this call rather than through a
            // flagged input buffer.
            video?.signalEndOfInputStream()
            val codec = checkNotNull(audio) { "AAC no inicializado" }
            var enviado = false
            // Up to 1_000 tries of about 10 ms each to get an input buffer for the empty
            // end-of-stream buffer; repeat cannot break, so enviado makes the later tries do
            // nothing.
            repeat(1_000) {
                if (enviado) return@repeat
                val entrada = codec.dequeueInputBuffer(10_000)
                if (entrada >= 0) {
                    codec.queueInputBuffer(
                        entrada,
                        0,
                        0,
                        framesAudio * 1_000_000L / frecuencia,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                    enviado = true
                } else {
                    drenarAudio(false)
                    drenarVideo(false)
                }
            }
            check(enviado) { "No se pudo finalizar AAC" }
            // Each round may wait up to 10 ms per encoder, and it stops early once both have
            // reported end-of-stream.
            repeat(2_000) {
                if (videoFin && audioFin) return@repeat
                drenarVideo(true)
                drenarAudio(true)
            }
            // Also fails if either track never appeared, because the muxer then never started and
            // nothing was written.
            check(videoFin && audioFin && muxerIniciado) { "MP4 incompleto" }
            // Stopping the muxer writes the file index; a failure there is captured by
            // cerrarRecursos and rethrown next, which leads to cancelar deleting the file.
            cerrarRecursos()
            errorCierreMuxer?.let { throw it }
            check(destino.exists() && destino.length() > 0L) { "MP4 vacío" }
        } catch (e: Exception) {
            cancelar()
            throw IllegalStateException("No se pudo finalizar MP4: ${e.message}", e)
        }
    }

    @Synchronized
    fun cancelar() {
        // Closing happens only once, yet the file is always deleted, even after a successful
        // finalizar.
        cerrarRecursos()
        destino.delete()
    }

    private fun verificar() = check(iniciado && !cerrado) { "Inicia primero el codificador" }

    /**
     * With esperar true each dequeue waits 10 ms, otherwise it returns at once. The loop ends on
     * try-again-later or end-of-stream, and other negative codes just loop again.
     */
    private fun drenarVideo(esperar: Boolean) {
        val codec = video ?: return
        while (!videoFin) {
            val indice = codec.dequeueOutputBuffer(infoVideo, if (esperar) 10_000L else 0L)
            when {
                indice == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                indice == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // An encoder reports its format only once; a second report fails the check
                    // instead of adding a duplicate track.
                    check(pistaVideo < 0); pistaVideo = muxer!!.addTrack(codec.outputFormat)
                    iniciarMuxerSiListo()
                }
                indice >= 0 -> {
                    val buffer = codec.getOutputBuffer(indice)
                    if (infoVideo.size > 0 && buffer != null) {
                        buffer.position(infoVideo.offset)
                        buffer.limit(infoVideo.offset + infoVideo.size)
                        // The bytes are copied because releaseOutputBuffer hands the buffer back
                        // to the codec.
                        val datos = ByteArray(infoVideo.size)
                        buffer.get(datos)
                        guardarMuestra(true, datos, infoVideo.presentationTimeUs, infoVideo.flags)
                    }
                    // Checked even on empty buffers, since the final end-of-stream buffer often
                    // carries no data.
                    videoFin = infoVideo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(indice, false)
                }
            }
        }
    }

    /**
     * Same loop as drenarVideo, for the AAC encoder and its own track, end-of-stream flag and
     * BufferInfo.
     */
    private fun drenarAudio(esperar: Boolean) {
        val codec = audio ?: return
        while (!audioFin) {
            val indice = codec.dequeueOutputBuffer(infoAudio, if (esperar) 10_000L else 0L)
            when {
                indice == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                indice == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    check(pistaAudio < 0); pistaAudio = muxer!!.addTrack(codec.outputFormat)
                    iniciarMuxerSiListo()
                }
                indice >= 0 -> {
                    val buffer = codec.getOutputBuffer(indice)
                    if (infoAudio.size > 0 && buffer != null) {
                        buffer.position(infoAudio.offset)
                        buffer.limit(infoAudio.offset + infoAudio.size)
                        val datos = ByteArray(infoAudio.size)
                        buffer.get(datos)
                        guardarMuestra(false, datos, infoAudio.presentationTimeUs, infoAudio.flags)
                    }
                    audioFin = infoAudio.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(indice, false)
                }
            }
        }
    }

    /**
     * The muxer can start only after both tracks are added. Queued video is written first, then
     * queued audio, each in the order it arrived, and later samples go straight to the muxer.
     */
    private fun iniciarMuxerSiListo() {
        if (pistaVideo >= 0 && pistaAudio >= 0 && !muxerIniciado) {
            muxer!!.start(); muxerIniciado = true
            val v = pendientesVideo.toList(); pendientesVideo.clear()
            val a = pendientesAudio.toList(); pendientesAudio.clear()
            v.forEach { guardarMuestra(true, it.datos, it.pts, it.flags) }
            a.forEach { guardarMuestra(false, it.datos, it.pts, it.flags) }
        }
    }

    private fun guardarMuestra(esVideo: Boolean, datos: ByteArray, pts: Long, flags: Int) {
        // Codec config buffers are dropped because the format passed to addTrack already carries
        // that data.
        if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
        // Hasta que ambas pistas existan, las muestras esperan en cola
        if (!muxerIniciado) {
            val cola = if (esVideo) pendientesVideo else pendientesAudio
            // Each queue holds at most 300 samples; if one track's format never arrives, encoding
            // fails instead of buffering without limit.
            check(cola.size < 300) { "Demasiadas muestras pendientes: faltan pistas para iniciar MP4" }
            cola += Muestra(datos, pts, flags)
            return
        }
        // Equal timestamps pass; each track is compared only against its own last written time.
        check(pts >= if (esVideo) ultimoVideoEscritoUs else ultimoAudioUs) { "Marcas de tiempo desordenadas" }
        // Offset is 0 because datos is an exact copy of the sample.
        val info = MediaCodec.BufferInfo().apply {
            set(0, datos.size, pts, flags)
        }
        muxer!!.writeSampleData(
            if (esVideo) pistaVideo else pistaAudio,
            ByteBuffer.wrap(datos),
            info,
        )
        if (esVideo) ultimoVideoEscritoUs = pts else ultimoAudioUs = pts
    }

    /**
     * Builds the EGL display, context and window surface over the encoder's input Surface, then
     * the GL program and texture used for every frame, leaving the context current.
     */
    private fun prepararEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY)
        // eglInitialize writes the major and minor EGL versions into the two slots of version.
        val version = IntArray(2); check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
        // The recordable attribute asks for a config whose surfaces a video encoder can consume.
        val configAttrs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1); val numConfigs = IntArray(1)
        check(
            EGL14.eglChooseConfig(
                eglDisplay,
                configAttrs,
                0,
                configs,
                0,
                1,
                numConfigs,
                0,
            ) && numConfigs[0] > 0
        )
        val contextAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        eglContext = EGL14.eglCreateContext(
            eglDisplay,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            contextAttrs,
            0,
        )
        check(eglContext != EGL14.EGL_NO_CONTEXT)
        eglSurface = EGL14.eglCreateWindowSurface(
            eglDisplay,
            configs[0],
            superficie,
            intArrayOf(EGL14.EGL_NONE),
            0,
        )
        check(eglSurface != EGL14.EGL_NO_SURFACE)
        // The context must be current for the shader, program and texture calls that follow.
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
        val vertex = compilarShader(
            GLES20.GL_VERTEX_SHADER,
            "attribute vec2 aPos; attribute vec2 aUv; varying vec2 vUv; " +
                "void main(){gl_Position=vec4(aPos,0.0,1.0);vUv=aUv;}",
        )
        val fragment = compilarShader(
            GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float; varying vec2 vUv; uniform sampler2D uTex; " +
                "void main(){gl_FragColor=texture2D(uTex,vUv);}",
        )
        programa = GLES20.glCreateProgram()
        GLES20.glAttachShader(programa, vertex); GLES20.glAttachShader(programa, fragment)
        GLES20.glLinkProgram(programa)
        val estado = IntArray(1)
        GLES20.glGetProgramiv(programa, GLES20.GL_LINK_STATUS, estado, 0)
        check(estado[0] != 0) { GLES20.glGetProgramInfoLog(programa) }
        // Once linked, the program keeps the compiled shaders, so the separate shader objects can
        // be deleted.
        GLES20.glDeleteShader(vertex); GLES20.glDeleteShader(fragment)
        // Linear filtering without mipmaps and clamp-to-edge wrapping let OpenGL ES 2.0 sample
        // bitmaps whose sizes are not powers of two.
        val texturas = IntArray(1); GLES20.glGenTextures(1, texturas, 0); textura = texturas[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textura)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
    }

    /**
     * Returns the new shader id, or throws with the compiler log when compilation fails.
     */
    private fun compilarShader(tipo: Int, fuente: String) = GLES20.glCreateShader(tipo).also {
        GLES20.glShaderSource(it, fuente); GLES20.glCompileShader(it)
        val estado = IntArray(1)
        GLES20.glGetShaderiv(it, GLES20.GL_COMPILE_STATUS, estado, 0)
        check(estado[0] != 0) { GLES20.glGetShaderInfoLog(it) }
    }

    /**
     * This runs at most once. Every step catches its own error so the later releases still
     * happen; a failed muxer stop is kept for finalizar. The EGL surface is destroyed before the Surface it wraps, and the codecs stop before
     * the muxer.
     */
    private fun cerrarRecursos() {
        if (cerrado) return
        cerrado = true
        try {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // GL objects can be deleted only while the context is current; if binding fails,
                // the deletes are skipped and teardown goes on.
                val actual = EGL14.eglMakeCurrent(
                    eglDisplay,
                    eglSurface,
                    eglSurface,
                    eglContext,
                )
                if (actual) {
                    if (textura != 0) GLES20.glDeleteTextures(1, intArrayOf(textura), 0)
                    if (programa != 0) GLES20.glDeleteProgram(programa)
                }
                EGL14.eglMakeCurrent(
                    eglDisplay,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
                if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(
                    eglDisplay,
                    eglSurface,
                )
                if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(
                    eglDisplay,
                    eglContext,
                )
                EGL14.eglTerminate(eglDisplay)
            }
        } catch (e: Exception) {
        }
        try { superficie?.release() } catch (e: Exception) {}
        try { video?.stop() } catch (e: Exception) {}
        try { audio?.stop() } catch (e: Exception) {}
        try { video?.release() } catch (e: Exception) {}
        try { audio?.release() } catch (e: Exception) {}
        // The muxer is stopped only if it was started; its error is the only one kept, for
        // finalizar to report.
        try { if (muxerIniciado) muxer?.stop() } catch (e: Exception) { errorCierreMuxer = e }
        try { muxer?.release() } catch (e: Exception) {}
        // Drops any samples still waiting for a track that never arrived.
        pendientesVideo.clear(); pendientesAudio.clear()
    }
}
