package com.zenrorex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.zenrorex.app.AyudaPerfiles.esperar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SombraDetectorCaras::class])
class ClipxStudioTest {

    /** A 640x480 frame with one face: skin oval, two eyes with a dark iris. */
    private fun fotogramaConCara(): Bitmap {
        val b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawColor(Color.rgb(30, 40, 60))
        p.color = Color.rgb(224, 172, 105); c.drawOval(210f, 100f, 430f, 380f, p)
        for (x in listOf(270f, 370f)) {
            p.color = Color.WHITE; c.drawOval(x - 22f, 228f, x + 22f, 252f, p)
            p.color = Color.rgb(70, 45, 20); c.drawCircle(x, 240f, 11f, p)
            p.color = Color.BLACK; c.drawCircle(x, 240f, 4f, p)
        }
        return b
    }

    private fun tocar(v: View, accion: Int, x: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, x, v.height / 2f, 0))

    @Test
    fun abreRecortaReproduceYAnaliza() {
        val ctx = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("file:///sdcard/Movies/estudio.mp4")
        val fuente = DataSource.toDataSource(ctx, uri)
        ShadowMediaMetadataRetriever.addMetadata(fuente, MediaMetadataRetriever.METADATA_KEY_DURATION, "30000")
        ShadowMediaMetadataRetriever.addMetadata(fuente, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(fuente, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        // The scan of 0..1000 ms reads 5 frames, evenly from 0 to 999 ms.
        for (ms in listOf(0L, 249L, 499L, 749L, 999L)) ShadowMediaMetadataRetriever.addFrame(ctx, uri, ms * 1000L, fotogramaConCara())

        // Opened by the editor with a 25 s range: too long, refused.
        val abrir = Intent(ctx, ClipxStudioPublicoActivity::class.java)
            .putExtra(ClipxStudioPublicoActivity.EXTRA_VIDEO_URI, uri.toString())
            .putExtra(ClipxStudioPublicoActivity.EXTRA_INICIO_MS, 1000L)
            .putExtra(ClipxStudioPublicoActivity.EXTRA_FIN_MS, 26000L)
        Robolectric.buildActivity(ClipxStudioPublicoActivity::class.java, abrir).setup().use { c ->
            val a = c.get()
            val estado = a.findViewById<TextView>(R.id.studioEstado)
            val confirmar = a.findViewById<Button>(R.id.studioConfirmar)
            val panelScan = a.findViewById<View>(R.id.studioPanelScan)
            esperar { estado.text.startsWith("Seleccionados") }
            assertEquals("Seleccionados 25.0 s · Recorta 5.0 s más", estado.text.toString())
            assertFalse(confirmar.isEnabled)
            confirmar.performClick()
            assertEquals(View.GONE, panelScan.visibility)

            // Trim: the end handle down onto the start (0 s, too short), then the start to 0.
            val linea = a.findViewById<ClipxTrimTimelineView>(R.id.studioTimeline)
            val d = a.resources.displayMetrics.density
            val xDe = { ms: Long -> 16f * d + ms / 30000f * (linea.width - 32f * d) }
            tocar(linea, MotionEvent.ACTION_DOWN, xDe(26000)); tocar(linea, MotionEvent.ACTION_UP, 0f)
            assertFalse(confirmar.isEnabled)
            tocar(linea, MotionEvent.ACTION_DOWN, xDe(1000)); tocar(linea, MotionEvent.ACTION_UP, 0f)
            assertEquals("INICIO 00:00.0   ·   FIN 00:01.0", a.findViewById<TextView>(R.id.studioRango).text.toString())
            assertTrue(confirmar.isEnabled)

            // Play the range: it starts and stops at the range's end, back at its start.
            val video = a.findViewById<VideoView>(R.id.studioVideo)
            a.findViewById<Button>(R.id.studioPlay).performClick()
            assertTrue(video.isPlaying)
            video.seekTo(1000)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            assertFalse(video.isPlaying)
            assertEquals(0, video.currentPosition)

            // Scan to a verdict: the face drawn in every frame is found.
            confirmar.performClick()
            assertEquals(View.VISIBLE, panelScan.visibility)
            esperar { a.findViewById<TextView>(R.id.studioScanEstado).text.startsWith("✓") }
            val detalle = a.findViewById<TextView>(R.id.studioScanDetalle).text.toString()
            assertTrue(detalle, detalle.contains("Detección facial aproximada: 5 de 5 fotogramas con rostros."))
            assertTrue(detalle, Regex("EVALUACIÓN OCULAR TEMPORAL: (APTO|REVISAR|NO APTO)\n").containsMatchIn(detalle))
            assertTrue(a.findViewById<Button>(R.id.studioScanContinuar).isEnabled)
        }
    }
}
