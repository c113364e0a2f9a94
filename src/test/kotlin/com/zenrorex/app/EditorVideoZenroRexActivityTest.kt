/*
 * Exercises the video editor activity on a generated 12-second mix, under Robolectric with native
 * graphics. The mix is a WAV written by ExportadorMezclaSonidera and registered with the media
 * player shadow. abrir opens the editor with the mix's path and waits for the waveform peaks read
 * off the main thread. The tests then work the screen through text-matched clicks, file-picker
 * results and raw touch events. After each click or result the main looper is idled, so posted
 * work has run before anything is asserted. The tests cover where photos and videos land on the
 * timeline, how manual mode seeks and zooms, and how fade-in and black-and-white effects change
 * the rendered frame. They also check that a tap on a cut opens its effects, that an over-long mix
 * is refused, and what publishing hands to the upload worker.
 */
package com.zenrorex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorVideoZenroRexActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.cacheDir, "prueba_editor").apply { mkdirs() }

    // A 12 s mix as the studio writes it (44.1 kHz stereo WAV), also known to the media player.
    private fun mezcla(): File {
        val archivo = File(dir, "mezcla.wav")
        ExportadorMezclaSonidera(archivo).use { wav ->
            val pcm = ShortArray(44_100 * 2) { (sin(it / 2 * 0.06) * 12_000).toInt().toShort() }
            // Twelve one-second blocks give the 12,000 ms mix.
            repeat(12) { wav.escribir(pcm) }
        }
        // MediaInfo gives the player a duration of 12,000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(archivo.absolutePath), ShadowMediaPlayer.MediaInfo(12_000, 0))
        return archivo
    }

    /**
     * Writes a single-colour PNG of the given size and returns the file Uri, as a picker would.
     */
    private fun foto(nombre: String, ancho: Int, alto: Int, color: Int): Uri {
        val archivo = File(dir, nombre)
        val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        archivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(archivo)
    }

    /**
     * Runs every task queued on the main looper, so posted UI updates have happened before
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun abrir(mezcla: File): EditorVideoZenroRexActivity {
        val intent = Intent(app, EditorVideoZenroRexActivity::class.java)
            .putExtra(EditorVideoZenroRexActivity.EXTRA_MEZCLA, mezcla.absolutePath)
        val activity = Robolectric.buildActivity(EditorVideoZenroRexActivity::class.java, intent).setup().get()
        // The mix's samples are read on a worker thread.
        val limite = SystemClock.uptimeMillis() + 10_000
        while (activity.picosAudio == null && SystemClock.uptimeMillis() < limite) {
            Thread.sleep(10)
            idle()
        }
        return activity
    }

    /**
     * Depth-first list of a view and all its descendants, parent before children.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Clicks the first view whose text equals the label exactly, then idles; first throws if no
     * view matches.
     */
    private fun Activity.pulsar(texto: String) {
        vistas(window.decorView).first { (it as? TextView)?.text?.toString() == texto }.performClick()
        idle()
    }

    // Picks a file through the "+ FOTO" / "+ VIDEO" chooser.
    private fun Activity.elegir(boton: String, uri: Uri) {
        pulsar(boton)
        val pedido = shadowOf(this).nextStartedActivityForResult
        // The picker request the button just started gets an OK result with the Uri as its data.
        shadowOf(this).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * The newest dialog shown, cast to AlertDialog; the cast fails if it is another dialog type.
     */
    private fun popup(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The same exact-label click as on the activity, but searching the dialog's own window.
     */
    private fun AlertDialog.pulsar(texto: String) {
        vistas(window!!.decorView).first { (it as? TextView)?.text?.toString() == texto }.performClick()
        idle()
    }

    @Test
    fun fotosYVideoQuedanEnOrdenDeTiempo() {
        val activity = abrir(mezcla())
        val video = Uri.fromFile(File(dir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        // The shadow reports 3,000 ms as this file's duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        // Items are added at 6 s, then 1 s, then 0 s, so the ordered list below shows they are
        // sorted by position, not by when they were added.
        activity.posicionarCabezal(6_000)
        activity.elegir("+ FOTO", foto("a.png", 90, 160, Color.RED))
        activity.posicionarCabezal(1_000)
        activity.elegir("+ FOTO", foto("b.png", 90, 160, Color.BLUE))
        activity.posicionarCabezal(0)
        activity.elegir("+ VIDEO", video)
        val elementos = activity.elementosManuales
        assertEquals(listOf(0L, 1_000L, 6_000L), elementos.map { it.posicionMs })
        assertTrue(elementos[0] is ElementoVideoZenroRex.Video)
        // The video keeps its 3,000 ms length and each photo gets 5,000 ms.
        assertEquals(listOf(3_000L, 5_000L, 5_000L), elementos.map { it.duracionMs })
    }

    @Test
    fun modoManualAmpliaYBusca() {
        val activity = abrir(mezcla())
        // The peaks have a nonzero level, which shows the sine samples were read.
        assertTrue(activity.picosAudio!!.any { it > 0.1f })
        activity.pulsar("MODO MANUAL")
        val panel = vistas(activity.window.decorView).first { it is PanelManualEditorVideo }
        val regla = vistas(panel).first { it is ReglaOndaEditorVideo }
        // Touches go to the whole panel at a fixed height of 10 dp; the x value alone decides
        // where on the ruler they land.
        fun toque(accion: Int, x: Float) =
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, activity.dp(10), 0))
        // A tap on the ruler a quarter of the way along seeks to 3 s.
        val x = activity.dp(96) + activity.anchoBaseTiempo / 4
        toque(MotionEvent.ACTION_DOWN, x)
        toque(MotionEvent.ACTION_UP, x)
        idle()
        // A quarter of the 12,000 ms mix is 3,000 ms; the 5 ms tolerance allows for rounding from
        // pixels to time.
        assertEquals(3_000.0, activity.tiempoVistaMs.toDouble(), 5.0)
        // The seek reaches the player as well as the editor's view time.
        assertEquals(3_000.0, activity.reproductor!!.currentPosition.toDouble(), 5.0)
        // A drag of 110 dp zooms in by e and widens the waveform; it does not seek.
        toque(MotionEvent.ACTION_DOWN, x)
        toque(MotionEvent.ACTION_MOVE, x + activity.dp(110))
        toque(MotionEvent.ACTION_UP, x + activity.dp(110))
        assertEquals(Math.E, activity.zoomTiempo.toDouble(), 0.01)
        // The ruler's layout width follows base width times zoom, truncated to an Int.
        assertEquals((activity.anchoBaseTiempo * activity.zoomTiempo).toInt(), regla.layoutParams.width)
        assertEquals(3_000.0, activity.tiempoVistaMs.toDouble(), 5.0)
    }

    @Test
    fun efectosDelClipCambianSuFotograma() {
        // The first photo is added before any seek, at the starting head position; the second goes
        // in at 6 s.
        val activity = abrir(mezcla())
        activity.elegir("+ FOTO", foto("roja.png", 90, 160, Color.RED))
        activity.posicionarCabezal(6_000)
        activity.elegir("+ FOTO", foto("cuadrada.png", 100, 100, Color.rgb(255, 200, 0)))
        // Moves the head and reads one pixel at x 135 of the rendered frame.
        fun pixel(ms: Long, y: Int): Int {
            activity.posicionarCabezal(ms)
            return activity.vista.fotograma!!.getPixel(135, y)
        }
        // Before any effect the photo at 300 ms renders fully red.
        assertTrue(Color.red(pixel(300, 240)) > 245)
        // Fade in: at 300 ms of a 600 ms entrance the photo is half see-through.
        activity.pulsar("MODO MANUAL")
        activity.pulsar("FOTO 1")
        // popup() is looked up again for each tap, so this works whether an option tap opens a new
        // dialog or updates the same one.
        popup().pulsar("ENTRADA: NINGUNA")
        popup().pulsar("APLICAR")
        val medio = pixel(300, 240)
        // A red channel between 60 and 200 means partly blended; on failure the pixel's hex value
        // is the message.
        assertTrue(Integer.toHexString(medio), Color.red(medio) in 60..200)
        // At 2,000 ms the 600 ms entrance is over and the photo is opaque again.
        assertTrue(Color.red(pixel(2_000, 240)) > 245)
        // Black and white: the photo and its blurred backdrop above it both turn grey.
        val antes = pixel(8_000, 240)
        // The second photo is rgb(255, 200, 0), so red exceeds blue by about 255 before the
        // filter.
        assertTrue(Color.red(antes) - Color.blue(antes) > 150)
        activity.pulsar("FOTO 2")
        popup().pulsar("FILTRO: NINGUNO")
        popup().pulsar("APLICAR")
        for (y in listOf(240, 20)) {
            val p = pixel(8_000, y)
            // Grey means red, green and blue within 20 of each other.
            assertTrue("pixel $y", abs(Color.red(p) - Color.blue(p)) < 20 && abs(Color.red(p) - Color.green(p)) < 20)
        }
    }

    @Test
    fun tocarUnCorteAbreSusEfectosSinMoverNiRecortar() {
        val activity = abrir(mezcla())
        activity.posicionarCabezal(6_000)
        activity.elegir("+ FOTO", foto("c.png", 90, 160, Color.GREEN))
        val linea = vistas(activity.window.decorView).first { it is FilmTimelineView }
        fun toque(accion: Int, fraccion: Float) =
            linea.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, linea.width * fraccion, activity.dp(40), 0))
        // The down event lands at the middle of the timeline's width and opens the photo's effects
        // dialog at once.
        toque(MotionEvent.ACTION_DOWN, 0.5f)
        // The first TextView in the dialog's tree is its title.
        assertEquals("EFECTOS DE LA FOTO", vistas(popup().window!!.decorView).filterIsInstance<TextView>().first().text.toString())
        // The rest of a gesture that began on a cut is ignored: no seek, no stretch chosen.
        toque(MotionEvent.ACTION_MOVE, 0.8f)
        toque(MotionEvent.ACTION_UP, 0.8f)
        // The view time is still the 6,000 ms set before the gesture.
        assertEquals(6_000L, activity.tiempoVistaMs)
        popup().dismiss()
        activity.elegir("+ FOTO", foto("d.png", 90, 160, Color.GREEN))
        // Both photos keep the default 5,000 ms, so the ignored drag stretched nothing.
        assertEquals(listOf(5_000L, 5_000L), activity.elementosManuales.map { it.duracionMs })
    }

    @Test
    fun mezclaDeMasDeQuinceMinutosRechazada() {
        // A WAV header for 16 minutes of 44.1 kHz stereo; the file is sized without writing the samples.
        val archivo = File(dir, "larga.wav")
        // 16 min × 60 s × 44,100 frames × 4 bytes per stereo 16-bit frame gives 169,344,000 bytes,
        // which still fits the Int size fields.
        val bytes = 16 * 60 * 44_100L * 4
        RandomAccessFile(archivo, "rw").use { f ->
            val cabecera = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((bytes + 36).toInt()).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4).putShort(16)
                .put("data".toByteArray()).putInt(bytes.toInt())
            f.write(cabecera.array())
            // Extending the length reserves the sample bytes without writing them, so the file
            // matches its header.
            f.setLength(44 + bytes)
        }
        val activity = Robolectric.buildActivity(
            EditorVideoZenroRexActivity::class.java,
            Intent(app, EditorVideoZenroRexActivity::class.java).putExtra(EditorVideoZenroRexActivity.EXTRA_MEZCLA, archivo.absolutePath)
        ).setup().get()
        // The duration check already ran during setup, so the large file can go before the
        // assertions.
        archivo.delete()
        assertTrue(activity.isFinishing)
        assertEquals("La mezcla debe durar entre 1 ms y 15 minutos", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun publicarEntregaAlWorkerElArchivoYLosTextos() {
        var clase = ""
        var datos = Data.EMPTY
        // Records which worker class was requested and its input, then succeeds with ya_existia
        // set so the editor shows its "already published" status.
        val fabrica = object : WorkerFactory() {
            override fun createWorker(contexto: Context, nombre: String, parametros: WorkerParameters): ListenableWorker {
                clase = nombre
                datos = parametros.inputData
                return object : Worker(contexto, parametros) {
                    override fun doWork() = Result.success(workDataOf("ya_existia" to true))
                }
            }
        }
        // Both executors run tasks inline on the calling thread, so enqueued work finishes during
        // the publish tap.
        val configuracion = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.setWorkerFactory(fabrica).build()
        ClipxApoyo.iniciarWorkManager(app, configuracion)
        // Publishing reads the user id from this preference; it comes back as the worker's
        // "usuario".
        app.getSharedPreferences("zenrorex_usuario", Context.MODE_PRIVATE).edit().putInt("usuario_id", 7).commit()
        val activity = abrir(mezcla())
        // The encoder needs MediaCodec and EGL, which Robolectric lacks: the test stands in its MP4.
        val mp4 = File(dir, "exportado.mp4").apply { writeBytes(ByteArray(1024)) }
        // Publish sends this file's path as "ruta".
        activity.mp4Exportado = mp4
        // The text fields are found by their hint text, since the test does not look them up by
        // id.
        val campos = vistas(activity.window.decorView).filterIsInstance<EditText>().associateBy { it.hint.toString() }
        campos.getValue("Título").setText("Baile en la plaza")
        campos.getValue("Descripción").setText("")
        campos.getValue("#hashtags").setText("#sonidero #cumbia")
        activity.pulsar("PUBLICAR EN CLIPX")
        idle()
        assertEquals(SubidaMp4StudioWorker::class.java.name, clase)
        assertEquals(mp4.absolutePath, datos.getString("ruta"))
        assertEquals(7, datos.getInt("usuario", 0))
        // The duration is the 12,000 ms length of the mix.
        assertEquals(12_000L, datos.getLong("duracion", 0))
        assertEquals("Baile en la plaza", datos.getString("titulo"))
        // A blank description falls back to the project's own, which the worker accepts.
        assertEquals(ProyectoVideoZenroRex.MARCA_DE_AGUA, datos.getString("descripcion"))
        assertEquals("#sonidero #cumbia", datos.getString("xtags"))
        // The status reads the upload's result.
        assertTrue(vistas(activity.window.decorView).any { (it as? TextView)?.text?.toString() == "Este video ya estaba publicado en ClipX." })
        // Shuts WorkManager down, as cerrar does after the upload tests.
        ClipxApoyo.cerrarWorkManager()
    }
}
